/*
 * Groups the cafe house with six static chairs and tables, all at distance 245, into one landscape
 * part built with null passed to the parent constructor.
 */
package app.town2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CafePart extends LandscapePart {
	public CafeHouse cafe;
	
	public CafePart() {
		super(null);
		
		add(cafe = new CafeHouse("cafe", 245));
		// Copies this part's current visibility onto the house just added.
		cafe.setVisible(getVisible());
		
		add(new StaticObjectPart("cafeChair1", 245));
		add(new StaticObjectPart("cafeChair2", 245));
		add(new StaticObjectPart("cafeTable1", 245));
		add(new StaticObjectPart("cafeChair3", 245));
		add(new StaticObjectPart("cafeChair4", 245));
		add(new StaticObjectPart("cafeTable2", 245));
	}

}
