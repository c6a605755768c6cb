/*
 * Builds a car with a set width, one headlight, a random colour and a single honk sound.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import yo.lib.gl.town.street.WelriVex;

public class Pobeda extends Car {
	public Pobeda (WelriVex welriVex) {
		super(welriVex, "PobedaSymbol");
		
		setVectorIdentityWidth(180);
		addHeadlight(82, -28);
		color1 = RandomUtils.randomInt(CarColor.POBEDA);
		this.honkSoundNames = new String[] { "honk-chrysler" };
	}

}
