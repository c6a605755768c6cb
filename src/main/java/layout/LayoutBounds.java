/*
 * Position and size limits for a layout; a NaN width or height means size to content within min
 * and max.
 */
package layout;

public class LayoutBounds {
	public float x = 0;
	public float y = 0;
	public float width = Float.NaN;
	public float height = Float.NaN;
	public float minWidth = 0;
	public float minHeight = 0;
	public float maxWidth = Float.POSITIVE_INFINITY;
	public float maxHeight = Float.POSITIVE_INFINITY;
}
