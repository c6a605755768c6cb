/*
 * Sets up the scooter: 110 wide, wheel radius 9, speed 0.15 to 0.22, and seats scaled by the
 * landscape vector scale times 0.85.
 */
package yo.lib.gl.town.motorbike;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.street.WelriVex;

/**
 * A scooter for a driver and maybe a passenger.
 */
public class Vespa extends Motorbike {
	public Vespa(WelriVex welriVex) {
		super(welriVex, "VespaSymbol");
		setVectorIdentityWidth(110);
		setWheelRadius(9);
		getSpeedRange().setRange(0.15f, 0.22f);
		honkSoundNames = new String[]{"honk-cute-01"};
		// A scale of 1 puts the driver at (0, -22.1) and the passenger at (-18.7, -24.65).
		float s = getLandscapeVectorScale() * 0.85f;
		myDriverSitPoint = new Matrix2(0, -26 * s);
		myPassengerSitPoint = new Matrix2(-22 * s, -29 * s);
	}
}
