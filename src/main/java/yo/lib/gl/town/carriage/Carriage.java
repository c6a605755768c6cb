/*
 * Defines a slow street vehicle with the carriage artwork and cute honk sounds. Each time it is
 * added to the stage, its wheels start at random angles. A tap plays a randomly numbered baby
 * sound. The tick method moves it only while the base vehicle reports state 0.
 */
package yo.lib.gl.town.carriage;

import app.math.HexUtil;

import app.random.RandomUtils;

import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.car.CarSound;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class Carriage extends StreetVehicle {
    private int myTapCount = 0;
    
    public Carriage(WelriVex welriVex) {
        super(welriVex, "CarriageSymbol", 0.35f);
        setVectorIdentityWidth(85);
        setWheelRadius(11.975f);
        this.color1 = RandomUtils.randomInt(CarColor.CUTE);
        this.honkSoundNames = CarSound.CUTE;
    }
    @Override
    public void doDispose() {
        super.doDispose();
    }
    @Override
    protected void doStageAdded () {
        super.doStageAdded();
        // Math.random() * 360 gives an angle in degrees, and multiplying by PI / 180 turns it into
        // radians for setRotation, so each wheel starts at its own random angle.
        this.wheel1.setRotation((float)(Math.random() * 360 * Math.PI / 180));
        this.wheel2.setRotation((float)(Math.random() * 360 * Math.PI / 180));
    }
    @Override
    protected void doStageAddedBeforeLight () {
    }
    @Override
    protected void doTap (PixiEvent event) {
        super.doTap(event);
        this.myTapCount++;
    }
    @Override
    protected void doTapSound () {
        // Draws a number from 1 to 10 and pads it with padTwoDigits to build the sound name after
        // the "baby-" prefix.
        startSound("baby-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 10)), 1f);
    }
    @Override
    public void randomise () {
        super.randomise();
    }
    @Override
    public void tick (long dt) {
        super.tick(dt);
        int state = getState();
        // Motion advances only in state 0, and it does so after the base tick has run for this
        // frame.
        if (state == 0) {
            tickMotion(dt);
        }
    }
}
