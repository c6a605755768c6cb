/*
 * Configures a small round car that becomes a white police car when police is set; its colour and
 * siren are chosen when it joins the stage, and its stripe and flasher on each light update.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.street.WelriVex;

/**
 * A small round car; a police car (white, with stripe and flasher) when police is set before it
 * joins the stage.
 */
public class Fiat500 extends Car {
	public boolean police = false;

	public Fiat500(WelriVex welriVex) {
		super(welriVex, "Fiat500Symbol");
		setVectorIdentityWidth(130);
		setWheelRadius(10.5f);
		addHeadlight(62, -26);
		honkSoundNames = CarSound.CUTE;
	}

	@Override
	protected void doStageAddedBeforeLight() {
		if (police) {
			color1 = 0xffffff;
			tapSoundNames = new String[]{"police_siren"};
		} else if (color1 == -1) {
			color1 = RandomUtils.randomInt(CarColor.CUTE);
		}
	}

	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		DisplayObject stripe = getContainer().getChildByNameOrNull("policeStripe");
		if (stripe != null) {
			stripe.setVisible(police);
			stripe.setColorTransform(light);
		}
		DisplayObject flasher = getContainer().getChildByNameOrNull("flasher");
		if (flasher != null) {
			// The flasher needs both police and the beacon, so a plain car with the beacon on
			// shows none.
			flasher.setVisible(police && isBeaconOn());
			flasher.setColorTransform(airLight);
		}
	}
}
