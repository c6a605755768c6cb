/*
 * Small car with a set width, a 12-unit wheel radius, one headlight and a random colour.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import yo.lib.gl.town.street.WelriVex;

public class Kopeika extends Car {

	private static final float WHEEL_RADIUS = 12;

	public Kopeika (WelriVex welriVex) {
		super(welriVex, "KopeikaSymbol");
		
		setVectorIdentityWidth(155);
		setWheelRadius(WHEEL_RADIUS);
		addHeadlight(78, -30);
		
		color1 = RandomUtils.randomInt(CarColor.CUTE);
		this.honkSoundNames = CarSound.CUTE;
	}

}
