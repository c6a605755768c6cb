/*
 * A street gate location that is a cafe seat, holding the screen position a seated man is drawn
 * at, plus links to its cafe, its table and its current man.
 */
package yo.lib.gl.town.cafe;

import app.log.Log;

import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

public class CafeChairLocation extends GateLocation {
	public float seatX;
	public float seatY;
	public Man man;
	public Cafe cafe;
	public CafeTable table;
	
	public CafeChairLocation(String id, Street road_, float x_, float z, float seatX_, float seatY_, int direction) {
		this.id = id;
		road = road_;
		x = x_;
		this.z = z;
		seatX = seatX_;
		seatY = seatY_;
		this.direction = direction;
	}
	
	public Script createEnterScript(Man man) {
		// Direction 3 walks the man in, and createExitScript passes 4 to walk him out.
		return new ManCafeEntranceScript(man, this, 3);
	}
	
	@Override
	public Script createExitScript(Man man, float speed) {
		return new ManCafeEntranceScript(man, this, 4);
	}
	
	@Override
	public void selected(Man man) {
		if (this.isBusy()) {
			Log.error("CafeChairLocation.add(), chair is busy, id=" + id);
		}
		man.setDirection(direction);
		man.setWorldZ(z);
		man.setScreenX(seatX);
		man.setScreenY(seatY);
		Script script = new ManCafeScript(man, this);
		man.runScript(script);
		setBusy(true);
		man.setBigThreat(true);
		man.setOutside(true);
		man.setCanDragUp(false);
	}
	
}
