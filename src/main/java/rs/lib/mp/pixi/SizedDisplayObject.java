/*
 * Holds a width and height and calls layout whenever a setter changes either one; setSize sets
 * both and then calls layout once more, even when neither value changed.
 */
package rs.lib.mp.pixi;

public class SizedDisplayObject extends DisplayObjectContainer implements Transformable {
	private float width;
	private float height;

	@Override
	public float getHeight() {
		return height;
	}
	
	@Override
	public float getWidth() {
		return width;
	}
	
	protected void layout() {
		// Any size change reaches this, so only a subclass that overrides layout can be resized.
		throw new NullPointerException();
	}

	@Override
	public void setHeight(float h) {
		if (height == h) return;
		height = h;
		layout();
	}

	@Override
	public void setSize(float w, float h) {
		setWidth(w);
		setHeight(h);
		layout();
	}

	@Override
	public void setWidth(float w) {
		if (width == w) return;
		width = w;
		layout();
	}

}
