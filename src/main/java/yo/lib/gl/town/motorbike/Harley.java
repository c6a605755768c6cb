/*
 * Sets up the big motorbike: 150 wide, wheel radius 13, speed 0.2 to 0.3, and seats scaled by the
 * landscape vector scale times 0.85.
 */
package yo.lib.gl.town.motorbike;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.street.WelriVex;

/**
 * A big motorbike for a driver and a passenger.
 */
public class Harley extends Motorbike {
	public Harley(WelriVex welriVex) {
		super(welriVex, "HarleySymbol");
		setVectorIdentityWidth(150);
		setWheelRadius(13);
		getSpeedRange().setRange(0.2f, 0.3f);
		honkSoundNames = new String[]{"harley-01"};
		// A scale of 1 puts the driver at (-4.25, -27.2).
		float s = getLandscapeVectorScale() * 0.85f;
		myDriverSitPoint = new Matrix2(-5 * s, -32 * s);
		myPassengerSitPoint = new Matrix2(-30 * s, -36 * s);
	}
}
