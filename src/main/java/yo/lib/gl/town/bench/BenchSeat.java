package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * One seat of a bench. A seat is reserved while a man is assigned to it (walking there or
 * sitting), and occupied once he sits.
 */
public class BenchSeat {
	public final BenchPart bench;
	public Man man;
	public boolean occupied = false;
	private float myX = Float.NaN;

	public BenchSeat(BenchPart bench) {
		this.bench = bench;
	}

	public boolean isReserved() {
		return man != null;
	}

	public float getX() {
		return myX;
	}

	public void setX(float value) {
		myX = value;
	}
}
