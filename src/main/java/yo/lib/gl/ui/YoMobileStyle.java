/*
 * Holds one static Shadow that any code can read or replace.
 */
package yo.lib.gl.ui;

import app.display.Shadow;

public class YoMobileStyle {
	
	public static Shadow shadow;
	
}
