package yo.lib.gl.ui;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureQuad;

/**
 * An arrow image that turns to a direction in radians around its centre. The control is a square
 * as large as the image's longer side, so the arrow stays inside it at any angle.
 */
public class ArrowControl extends UiControl {
	private final TextureQuad myImage;
	private float myDirection = 0;

	public ArrowControl(TextureQuad image) {
		myImage = image;
		addChild(image);
		float side = Math.max(image.getWidth(), image.getHeight());
		setSizeInternal(side, side, false);
		reflectDirection();
	}

	public TextureQuad getImage() {
		return myImage;
	}

	public float getDirection() {
		return myDirection;
	}

	public void setDirection(float radians) {
		if (myDirection == radians) {
			return;
		}
		myDirection = radians;
		reflectDirection();
	}

	@Override
	protected void doLayout() {
		float side = Math.max(myImage.getWidth(), myImage.getHeight());
		setSizeInternal(side, side, false);
		reflectDirection();
	}

	/**
	 * The image turns about its own centre, placed at the centre of the control.
	 */
	private void reflectDirection() {
		myImage.setPivotX(myImage.getWidth() / 2);
		myImage.setPivotY(myImage.getHeight() / 2);
		myImage.setX(getWidth() / 2);
		myImage.setY(getHeight() / 2);
		myImage.setRotation(myDirection);
	}
}
