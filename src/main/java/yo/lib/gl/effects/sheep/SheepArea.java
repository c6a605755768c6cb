/*
 * Holds the polygon outline that a SheepFlock samples points inside.
 */
package yo.lib.gl.effects.sheep;

import app.geometry.Polygon;

public class SheepArea {
	public Polygon outline;
}
