/*
 * Defines a car with the bug artwork, its own size and headlight offset, a random colour and the
 * cute honk sounds.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import yo.lib.gl.town.street.WelriVex;

public class WvBug extends Car {
	public WvBug(WelriVex welriVex) {
		super(welriVex, "WvBugSymbol");
		setVectorIdentityWidth(147);
		setWheelRadius(11.750f);
		addHeadlight(67, -26);
		color1 = RandomUtils.randomInt(CarColor.BUG);
        honkSoundNames = CarSound.CUTE;
	}
}
