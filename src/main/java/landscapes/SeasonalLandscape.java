/*
 * Builds a Mediterranean-climate landscape. doInit creates a view with fixed parallax settings and
 * fills one season book with mountains, front and back land, a village, the sea, seagulls,
 * airplanes, balloons and a pumpkin, plus an egg hunt while the egg model is active. When the
 * context has a sound manager, it also creates a SoundBinding, syncs it to the current play state
 * and starts it. doPlayChange forwards later play changes, and doDispose releases the binding
 * before the base disposal.
 */
package landscapes;

import app.config2.FloatRange;
import app.season.ClimateSeasonMap;
import app.village.VillagePart;

import landscape.birds.BirdLandscapePart;

import torrivo.SeaLandscapePart;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class SeasonalLandscape extends Landscape {


    private SoundBinding soundController;

    @Override
    protected void doDispose() {
        if (this.soundController != null) {
            this.soundController.dispose();
            this.soundController = null;
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        this.setClimateId(ClimateSeasonMap.mediterraneanClimate);
        LandscapeView v = new LandscapeView(this);
        v.setParallaxFocalLength(1);
        v.setParallaxDistanceToLand(200);
        this.setView(v);

        SpriteTreeSeasonBook keeper = new SpriteTreeSeasonBook("seasonBook");
        keeper.setServerResidenceForNativeLandscape(this, 0);

        // The season book goes into the view's land part, and every later part is added to the
        // book rather than to the view.
        v.landPart.add(keeper);

        LandscapePart part;


        part = new MountainsLandscape();
        keeper.add(part);

        part = new FrontLandscape();
        keeper.add(part);

        part = new BackLandscape();
        // Matches the distance of 300 that BackLandscape sets on itself.
        part.setParallaxDistance(300);
        keeper.add(part);

        part = new VillagePart();
        part.setParallaxDistance(500);
        keeper.add(part);

        part = new SeaLandscapePart();
        keeper.add(part);

        BirdLandscapePart birds = new BirdLandscapePart(300, "birds", "sea_mc");
        birds.setBirdType("seagull");
        keeper.add(birds);
        birds.setVectorHeight(20);

        AirplanesPart airplanes = new AirplanesPart();
        // Airplanes use a y range of 400 to 750 and a distance range of 1000 to 2500, and they are
        // drawn white.
        airplanes.yRange = new FloatRange(400, 750);
        airplanes.distanceRange = new FloatRange(1000, 2500);
        airplanes.identityDistance = 1000;
        airplanes.identityScale = 0.2f;
        airplanes.color = 0xffffff;
        keeper.add(airplanes);


        BalloonsPart balloons = new BalloonsPart("balloons", "backLand_mc");
        // 855 is scaled by the view's vector scale, so setView above must run first.
        balloons.setGroundLevel(855 * this.getView().getVectorScale());
        keeper.add(balloons);


        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
        pumpkin.x = 677;
        pumpkin.y = 943;
        pumpkin.scaleRadiusPercent = 0.1f;
        pumpkin.identityScale = 0.75f;
        keeper.add(pumpkin);

        // Checked once at init; if the egg model activates later, the part is not added here.
        if (this.getContext().eggModel.isActive()) {
            keeper.add(new EggHuntPart());
        }


        if (this.getContext().soundManager != null) {
            this.soundController = new SoundBinding(this.getContext());
            // Play state is set before start so the first update already uses it.
            this.soundController.setPlaying(this.isPlay());
            this.soundController.start();
        }

    }

    @Override
    protected void doPlayChange(boolean play) {
        // Null when no sound manager was present at init.
        if (this.soundController != null) {
            this.soundController.setPlaying(play);
        }
    }
}
