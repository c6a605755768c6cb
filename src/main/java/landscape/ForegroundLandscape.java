/*
 * Builds the scene in doInit: a view with a polyline skyline, a seasonal land part, and a stack of
 * static, animated and seasonal parts, each placed at its own parallax distance. doInit also
 * creates a wind model and, when the context has a sound manager, a sound controller that shares
 * it. doPlayChange forwards the play state to both, and doDispose releases them. Both methods
 * therefore depend on doInit having run first.
 */
package landscape;

import app.config2.FloatRange;
import app.landscape.pine.PineTreePart;
import app.lantern.HouseLanternsPart;

import java.util.ArrayList;

import landscape.birds.BirdLandscapePart;
import landscape.tree.TreePart;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.gl.landscape.core.PolylineHitTester;

/**
 * Landscape with a pond, a bridge and a pagoda.
 */
public class ForegroundLandscape extends Landscape {

    /**
     * Wind model, shared with {@link LandscapeSoundController}.
     */
    private DynamicWindModel windModel;

    /**
     * Landscape sound controller.
     */
    private LandscapeSoundController soundController;

    /**
     * Public, and set only in doInit, so it is null before initialisation.
     */
    public PineTreePart sea;

    /**
     * Adds walking horses to the given part.
     */
    private void addWalkingHorses(LandscapePart container) {
        // One walking area spans vector x 0 to 500 at y 825 and can be entered only from its left
        // side. The part is placed and parallaxed at 600, with a distance scale of 1.2.
        WalkingHorsesPart walkingHorsesPart = new WalkingHorsesPart("horse_mc", "bridge_mc");
        ArrayList<HorseWalkingArea> areas = new ArrayList<>();
        HorseWalkingArea area = new HorseWalkingArea();
        area.leftEntrance = true;
        area.rightEntrance = false;
        area.leftBorder = 0.0F;
        area.rightBorder = 500.0F;
        area.y = 825.0F;
        areas.add(area);
        walkingHorsesPart.areas = areas;
        walkingHorsesPart.setDistance(600.0F);
        walkingHorsesPart.setParallaxDistance(600.0F);
        walkingHorsesPart.distanceScale = 1.2F;
        container.add(walkingHorsesPart);
    }

    /**
     * Returns the wind model.
     * @return wind model instance
     */
    public DynamicWindModel getWindModel() {
        // Null before doInit and again after doDispose.
        return this.windModel;
    }

    /**
     * Disposes wind model and sound controller (if created)
     */
    @Override
    protected void doDispose() {
        // Assumes doInit created the wind model. The sound controller is optional because it
        // exists only when a sound manager was present.
        this.windModel.dispose();
        this.windModel = null;
        LandscapeSoundController soundController = this.soundController;
        if (soundController != null) {
            soundController.dispose();
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        view.setParallaxDistanceToLand(200.0F);
        this.setView(view);
        // Skyline vertices in vector coordinates from x 0 to 960, with y values between 680 and
        // 760 tracing the roofline the hit tester checks against.
        Matrix2[] roofPoints = new Matrix2[] {
                new Matrix2(0.0F, 745.0F),
                new Matrix2(105.0F, 745.0F),
                new Matrix2(230.0F, 680.0F),
                new Matrix2(320.0F, 680.0F),
                new Matrix2(480.0F, 760.0F),
                new Matrix2(630.0F, 730.0F),
                new Matrix2(710.0F, 740.0F),
                new Matrix2(770.0F, 690.0F),
                new Matrix2(960.0F, 726.0F),
        };
        PolylineHitTester skyLine = new PolylineHitTester(roofPoints);
        view.setSkyLine(skyLine);
        SpriteTreeSeasonBook land = new SpriteTreeSeasonBook("seasonBook");
        land.setServerResidenceForNativeLandscape(this, 0);
        view.landPart.add(land);
        // The wind model gets the current play state right away, so it starts in the right state
        // without waiting for a play change.
        this.windModel = new DynamicWindModel();
        windModel.setContext(getContext());
        this.windModel.setPlay(this.isPlay());
        land.add(new StoneForegroundPart());
        land.add(new TreePart());

        LandscapePart houseLantern = new HouseLanternsPart();
        houseLantern.setParallaxDistance(400.0F);
        land.add(houseLantern);

        sea = new PineTreePart();
        sea.setParallaxDistance(400.0F);
        land.add(sea);

        // Far layers use parallax 600 and turn snowy in winter; the nearer pond elements further
        // down use 400.
        StaticObjectPart p = new StaticObjectPart("farForest_mc", 800.0F);
        p.setParallaxDistance(600.0F);
        p.snowInWinter = true;
        land.add(p);

        p = new StaticObjectPart("farField_mc", 800.0F);
        p.setParallaxDistance(600.0F);
        p.snowInWinter = true;
        land.add(p);

        p = new StaticObjectPart("farRightForest_mc", 800.0F);
        p.setParallaxDistance(600.0F);
        p.snowInWinter = true;
        land.add(p);

        p = new StaticObjectPart("centerGround_mc", 600.0F);
        p.setParallaxDistance(600.0F);
        p.snowInWinter = true;
        land.add(p);

        p = new StaticObjectPart("smallTrees_mc", 600.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        p = new StaticObjectPart("pagoda_mc", 600.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        p = new StaticObjectPart("bridgeReflection_mc", 400.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        p = new StaticObjectPart("leftWaterStones_mc", 400.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        // rightWaterStones_mc is also the container that EggHuntPart attaches its egg to.
        p = new StaticObjectPart("rightWaterStones_mc", 400.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        p = new StaticObjectPart("piles_mc", 400.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        // bridge_mc is also referenced by name by the birds and walking horses parts.
        p = new StaticObjectPart("bridge_mc", 400.0F);
        p.setParallaxDistance(400.0F);
        land.add(p);

        PondWaterPart pond = new PondWaterPart();
        pond.setParallaxDistance(400.0F);
        land.add(pond);

        AirCoveredPart gp = new AirCoveredPart("rightGround_mc", 400.0F, 600.0F);
        gp.setParallaxDistance(400.0F);
        gp.snowInWinter = true;
        land.add(gp);

        BirdLandscapePart birds = new BirdLandscapePart(300.0F, "birds_mc", "bridge_mc");
        birds.setParallaxDistance(600.0F);
        land.add(birds);
        birds.setVectorHeight(150.0F);

        AirplanesPart airplanes = new AirplanesPart();
        // Airplanes appear between y 400 and 700, at distances of 1000 to 2500.
        airplanes.yRange = new FloatRange(400.0F, 700.0F);
        airplanes.distanceRange = new FloatRange(1000.0F, 2500.0F);
        land.add(airplanes);

        BalloonsPart balloons = new BalloonsPart("balloons", "farForest_mc");
        // Ground level is vector y 825, the same line the horses walk on, converted with the
        // view's vector scale; e.g. scale 2 gives 1650.
        balloons.setGroundLevel(this.getView().getVectorScale() * 825.0F);
        land.add(balloons);
        SnowmanPart snowman = new SnowmanPart("snowman");
        snowman.vectorX = 720.0F;
        snowman.vectorY = 850.0F;
        land.add(snowman);
        snowman.setParallaxDistance(600.0F);
        this.addWalkingHorses(land);
        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(260.0F);
        pumpkin.x = 920.0F;
        pumpkin.y = 930.0F;
        pumpkin.scaleRadiusPercent = 0.1F;
        pumpkin.identityScale = 1.0F;
        land.add(pumpkin);
        // The egg hunt part is added only when the context's egg model reports that it is active.
        if (this.getContext().light.isActive()) {
            land.add(new EggHuntPart());
        }

        // Without a sound manager no controller is made, which is why later uses check
        // soundController for null.
        if (this.getContext().soundManager != null) {
            this.soundController = new LandscapeSoundController(this.getContext(), this.windModel);
            // The controller gets the current play state before start, which subscribes it to
            // changes and runs the first update.
            this.soundController.setPlay(this.isPlay());
            this.soundController.start();
        }
    }

    @Override
    protected void doPlayChange(boolean play) {
        // Assumes doInit ran, since windModel is dereferenced without a check.
        this.windModel.setPlay(play);
        LandscapeSoundController controller = this.soundController;
        if (controller != null) {
            controller.setPlay(play);
        }

    }
}
