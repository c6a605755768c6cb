/*
 * Draws a progress bar as a background quad filling the control, with a bar quad inset by the
 * padding whose width follows a 0 to 100 percentage. setProgress and setPadding store their value
 * and invalidate, and doLayout then recomputes the geometry. The colour and alpha setters act on
 * the quads directly, without a relayout.
 */
package rs.lib.gl.ui;

import app.config2.Log2;
import rs.lib.mp.pixi.ColorQuad;

public class SimpleProgressIndicator extends UiControl {
	private ColorQuad background;
	private ColorQuad bar;
	private float progress = 0;
	private float padding = 2;

	public SimpleProgressIndicator() {
		background = new ColorQuad();
		background.setColor(0xffffff);
		background.setSize(4, 4);
		addChild(background);
		bar = new ColorQuad();
		bar.setColor(0x39ee04);
		bar.setSize(4, 4);
		addChild(bar);

		setSize(200, 4);
	}

	public void setBackgroundAlpha(float v) {
		if (this.background.getAlpha() == v) return;
		background.setAlpha(v);
	}


	public void setBarAlpha(float v) {
		if (bar.getAlpha() == v) return;
		bar.setAlpha(v);
	}

	public void setBarColor(int value) {
		if (bar.getColor() == value) return;
		bar.setColor(value);
	}

	@Override
	protected void doLayout() {
		// For example, a width of 200, padding of 2 and progress of 50 give a bar 200*0.5-4 = 96
		// wide. Progress 0 gives max(0, -4) = 0.
		float scale = progress / 100;
		background.setWidth(getWidth());
		background.setHeight(getHeight());
		bar.setX(padding);
		bar.setY(padding);
		bar.setWidth(Math.max(0, getWidth() * scale - padding * 2));
		bar.setHeight(getHeight() - padding * 2);
	}

	public void setPadding(float padding) {
		if (this.padding == padding) return;
		this.padding = padding;
		invalidate();
	}

	public void setProgress(float percent) {
		// NaN is logged and ignored, so the previous progress stays. Other values are clamped to
		// [0, 100].
		if (Float.isNaN(percent)) {
			Log2.warn("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
			return;
		}
		if (percent < 0) {
			percent = 0;
		}
		progress = percent > 100 ? 100 : percent;

		invalidate();
	}

	public void setBackgroundColor(int value) {
		if (background.getColor() == value) return;
		background.setColor(value);
	}
}
