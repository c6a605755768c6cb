/*
 * Configures a fixed yellow bus with the bus honk and the same slow speed range as Bus, on a
 * slightly shorter body.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.WelriVex;

/**
 * The yellow school bus.
 */
public class SchoolBus extends Car {
	public SchoolBus(WelriVex welriVex) {
		super(welriVex, "SchoolBusSymbol");
		setVectorIdentityWidth(240);
		setWheelRadius(14);
		addHeadlight(118, -30);
		color1 = 0xffc000;
		honkSoundNames = new String[]{"honk-bus"};
		getSpeedRange().setRange(0.12f, 0.18f);
	}
}
