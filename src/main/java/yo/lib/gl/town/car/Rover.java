/*
 * Configures an off-road car whose body colour is drawn at random from its own palette when it is
 * created, not when it joins the stage.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import yo.lib.gl.town.street.WelriVex;

/**
 * An off-road car.
 */
public class Rover extends Car {
	private static final int[] COLORS = new int[]{0x4b5320, 0x303030, 0xd8c7a5, 0x556b7a, 0xeeeeee};

	public Rover(WelriVex welriVex) {
		super(welriVex, "RoverSymbol");
		setVectorIdentityWidth(170);
		setWheelRadius(15);
		addHeadlight(82, -32);
		color1 = RandomUtils.randomInt(COLORS);
		honkSoundNames = new String[]{"honk-chrysler"};
	}
}
