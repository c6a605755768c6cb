/*
 * Holds a 2D line segment as two Matrix2 points; deltas, length and angle are computed from their
 * current coordinates.
 */
package geometry;

import rs.lib.mp.pixi.Matrix2;

public final class Segment {
	public Matrix2 start;
	public Matrix2 end;

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	public Segment(float startX, float startY, float endX, float endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		// NaN inputs become 0, e.g. (NaN, 5) starts at (0, 5); setStart and setEnd do no such
		// check.
		if(Float.isNaN(this.startX)) this.startX = 0;
		if(Float.isNaN(this.startY)) this.startY = 0;
		if(Float.isNaN(this.endX)) this.endX = 0;
		if(Float.isNaN(this.endY)) this.endY = 0;
		this.start = new Matrix2(this.startX, this.startY);
		this.end = new Matrix2(this.endX, this.endY);
	}

	/**
	 * @return angle in degrees
	 */
	public final float getAngle() {
		float dx = getDeltaX();
		float dy = getDeltaY();
		float l = getLength();
		// Both deltas are divided by the length, which leaves the atan2 angle unchanged; e.g.
		// (0,0) to (1,1) gives 45, (0,0) to (0,-1) gives -90, range -180..180.
		double a = Math.atan2(dy / l, dx / l) * 180 / Math.PI;
		return (float)a;
	}

	public final float getDeltaX() {
		return end.x - start.x;
	}

	public final float getDeltaY() {
		return end.y - start.y;
	}

	public final float getLength() {
		float dx = getDeltaX();
		float dy = getDeltaY();
		return (float)Math.sqrt(dx * dx + dy * dy);
	}

	public final void setEnd(float x, float y) {
		end.x = x;
		end.y = y;
	}

	public final void setStart(float x, float y) {
		start.x = x;
		start.y = y;
	}

	public String toString() {
		return "start=" + start + ", end=" + end;
	}
}
