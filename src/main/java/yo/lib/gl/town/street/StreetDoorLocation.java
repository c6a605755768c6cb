package yo.lib.gl.town.street;

import rs.lib.script.Script;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

/**
 * A house door that opens onto a street: men leave the house through it onto the street's near
 * edge, and a car can stop in front of it on the given car street (null if no car street passes).
 */
public class StreetDoorLocation extends DoorLocation {

	public StreetDoorLocation(WelriVex welriVex, Door door, String id, Street street, CarStreet carStreet) {
		super(welriVex, door, id);
		this.road = street;
		this.carStreet = carStreet;
	}

	/**
	 * The man comes out of the door and steps onto the street.
	 */
	@Override
	public Script createExitScript(Man man, float vectorScale) {
		return new StreetDoorScript(this, man);
	}
}
