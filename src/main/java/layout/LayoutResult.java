/*
 * Sizes a layout reports, with the width in overflow and the height in extent.
 */
package layout;

public class LayoutResult {
	public float overflow;
	public float extent;
}
