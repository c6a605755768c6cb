/*
 * Builds one snow-in-winter static part per entry of mountainDistances, numbered from one: 8000
 * becomes "mountain1" and 15000 becomes "mountain2".
 */
package app.halloween;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MountainsPart extends LandscapePart {
	/**
	 * Public and mutable; a change affects only parts constructed after it.
	 */
	public static float[] mountainDistances = { 8000, 15000 };

    public MountainsPart() {
        super("mountains");
        for (int i = 0; i < mountainDistances.length; i++) {
			float distance = mountainDistances[i];

        	int i1 = i + 1;
        	String id = "mountain" + i1;
			StaticObjectPart staticObjectPart = new StaticObjectPart(id, distance);
			staticObjectPart.snowInWinter = true;
			add(staticObjectPart);
		}
    }
}
