/*
 * Turns a rotation angle, ray length and near and far heights into the four corners of the ray
 * quad. getVertexPositions projects the far end with a perspective division, and update writes the
 * result into the quad. Each of the four setters stores its value and calls update, but
 * vectorScale is a plain field that only takes effect on the next update.
 */
package yo.lib.gl.effects.beaconLight;

import app.config2.Log2;

import rs.lib.mp.pixi.TextureQuad;

public class BeaconRay {
	public float vectorScale = 1.0F;
	private float myRayLength = 400.0F;
	private float myRayFarHeight = 70.0F;
	private float myRayNearHeight = 5.0F;
	private float myAngle = 0.0F;
	private TextureQuad myImage;

	public BeaconRay(TextureQuad image) {
		this.myImage = image;
	}

	// Projects the ray onto the screen with a simple perspective (focal distance 500)
	public static float[] getVertexPositions(float angle, float rayLength, float nearHeight, float farHeight) {
		// Example with length 400: angle 0 gives -90°, cos 0 and sin -1, so depth is -400 + 300 +
		// 500 = 400 and far x is 0; angle 90 gives -180°, depth 800 and far x -400 * 500 / 800 =
		// -250.
		double radians = (float) ((-angle - 90.0F) * Math.PI / 180.0);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		float halfNear = nearHeight / 2.0F;
		float halfFar = farHeight / 2.0F;
		float depth = (float) (sin * rayLength + 100.0 + 200.0) + 500.0F;
		// Order is far x, near top, near bottom, far bottom, far top; near halves stay unscaled
		// while far halves shrink by 500 / depth.
		return new float[]{(float) (cos * rayLength) * 500.0F / depth, (halfNear + 0.0F) * 500.0F / 500.0F, (0.0F - halfNear) * 500.0F / 500.0F, (0.0F - halfFar) * 500.0F / depth, (halfFar + 0.0F) * 500.0F / depth};
	}

	public void setAngle(float value) {
		this.myAngle = value;
		update();
	}

	public void setRayFarHeight(float value) {
		this.myRayFarHeight = value;
		update();
	}

	public void setRayLength(float value) {
		this.myRayLength = value;
		update();
	}

	public void setRayNearHeight(float value) {
		this.myRayNearHeight = value;
		update();
	}

	protected void update() {
		if (this.myImage == null) {
			Log2.error("BeaconRay, myImage missing");
			return;
		}
		float[] positions = getVertexPositions(this.myAngle, this.myRayLength, this.myRayNearHeight, this.myRayFarHeight);
		// Hidden while the far end lies within 2 units of x 0, as at angle 0 or 180.
		this.myImage.setVisible(Math.abs(positions[0]) > 2.0F);
		// Vertices 0 and 3 stay at x 0; the heights are shifted down by 24 and all points are
		// multiplied by vectorScale.
		this.myImage.setVertexPosition(0, this.vectorScale * 0.0F + 0.0F, (positions[2] + 24.0F) * this.vectorScale);
		this.myImage.setVertexPosition(1, (positions[0] + 0.0F) * this.vectorScale, (positions[3] + 24.0F) * this.vectorScale);
		this.myImage.setVertexPosition(2, (positions[0] + 0.0F) * this.vectorScale, (positions[4] + 24.0F) * this.vectorScale);
		this.myImage.setVertexPosition(3, this.vectorScale * 0.0F + 0.0F, (positions[1] + 24.0F) * this.vectorScale);
	}
}
