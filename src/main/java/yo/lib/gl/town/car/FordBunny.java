package yo.lib.gl.town.car;

import yo.lib.gl.town.street.WelriVex;

/**
 * The Easter bunny's car: rides slowly through the town on Easter.
 */
public class FordBunny extends Car {
	public FordBunny(WelriVex welriVex) {
		super(welriVex, "FordBunnySymbol");
		setVectorIdentityWidth(190);
		setWheelRadius(13);
		addHeadlight(90, -26);
		color1 = 0xf0c3c3;
		honkSoundNames = CarSound.CUTE;
		getSpeedRange().setRange(0.08f, 0.1f);
	}
}
