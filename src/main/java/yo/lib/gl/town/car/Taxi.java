/*
 * Defines a car that can run either as a marked taxi or as a plain car using the taxi artwork. The
 * public taxi flag chooses the case: doStageAddedBeforeLight sets the paint colour and tap sounds
 * from it, and doUpdateLight shows or hides the roof light and checker stripe to match on each
 * light update.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.street.WelriVex;

public class Taxi extends Car {
	/**
	 * Must be set before the car is added to the stage, because the colour and tap sounds are only
	 * chosen in doStageAddedBeforeLight.
	 */
	public boolean taxi = false;

	public Taxi(WelriVex welriVex) {
		super(welriVex, "TaxiSymbol");
		setVectorIdentityWidth(174);
		setWheelRadius(12.850f);
		addHeadlight(85, -34);
		honkSoundNames = new String[]{"honk-chrysler"};
	}
	@Override
	protected void doStageAddedBeforeLight() {
		if (taxi) {
            color1 = 0xFFC000;

            tapSoundNames = new String[]{"honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03"};
        }
        else {
            // A colour of -1 means none has been assigned yet, so a colour set earlier is kept and
            // only a missing one is drawn from the taxi palette.
            if (color1 == -1) {
                color1 = RandomUtils.randomInt(CarColor.TAXI);
            }
        }
	}
    @Override
    protected void doUpdateLight () {
        super.doUpdateLight();
        DisplayObject lightMc = getContainer().getChildByNameOrNull("taxi_light");
        lightMc.setVisible(taxi);
        if (lightMc.isVisible()) {
            lightMc.setColorTransform(this.airLight);
        }
        DisplayObject checkersMc = getContainer().getChildByNameOrNull("checkers");
        checkersMc.setVisible(this.taxi);
        if (checkersMc.isVisible()) {
            checkersMc.setColorTransform(this.light);
        }
    }
}
