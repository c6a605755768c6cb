/*
 * Configures a white ambulance whose roof flasher follows the beacon state each time the car's
 * lighting is refreshed.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.street.WelriVex;

/**
 * An ambulance van with a flasher on the roof.
 */
public class Ambulance extends Car {
	public Ambulance(WelriVex welriVex) {
		super(welriVex, "AmbulanceSymbol");
		setVectorIdentityWidth(190);
		setWheelRadius(13);
		addHeadlight(92, -30);
		color1 = 0xffffff;
		honkSoundNames = new String[]{"police_siren"};
	}

	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		DisplayObject flasher = getContainer().getChildByNameOrNull("flasher");
		if (flasher != null) {
			// The flasher child is optional in the symbol; when present it shows only while the
			// beacon is on.
			flasher.setVisible(isBeaconOn());
			flasher.setColorTransform(airLight);
		}
	}
}
