/*
 * Builds the winter valley scene. It creates a view and one season-book root into which every part
 * is added, plus a shared wind model and an optional sound controller. The wind model is created
 * before the parts; FirsPart reads it through getWindModel, and the sound controller receives it
 * directly. doPlayChange forwards play state to the wind model and to sound, and doDispose
 * releases both before the base class disposes.
 */
package app.landscape.parts;

import landscape.birds.BirdLandscapePart;
import app.random.RandomUtils;
import app.config2.FloatRange;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.sound.ValleySoundController;

public class WinterLandscape extends Landscape {

    private DynamicWindModel windModel;
    private ValleySoundController soundController;

    /**
     * Returns null before doInit and after doDispose.
     */
    public DynamicWindModel getWindModel() {
        return this.windModel;
    }

    @Override
    protected void doDispose() {
        // The wind model is disposed without a null check, so doDispose expects doInit to have
        // run. The sound controller is checked because it exists only when a sound manager does.
        this.windModel.dispose();
        this.windModel = null;
        if (this.soundController != null) {
            this.soundController.dispose();
            this.soundController = null;
        }

        // The base class is disposed last, after this landscape's own resources are released.
        super.doDispose();
    }

    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        view.setParallaxDistanceToLand(1200.0F);
        this.setView(view);
        SpriteTreeSeasonBook root = new SpriteTreeSeasonBook("seasonBook");
        root.setServerResidenceForNativeLandscape(this, 0);
        view.landPart.add(root);
        // The wind model copies the current play state, because doPlayChange only reaches it on
        // later changes.
        this.windModel = new DynamicWindModel();
        this.windModel.setContext(this.getContext());
        this.windModel.setPlay(this.isPlay());
        // Parallax distances group the parts. The nearest parts (front, firs, stump, snowman,
        // pumpkin) use 1000, the middle band uses 1200, the far band uses 1500, and the mountains
        // use 2000.
        StaticObjectPart staticPart = new StaticObjectPart("front", 50.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1000.0F);
        root.add(staticPart);

        LandscapePart part = new FirsPart();
        part.setParallaxDistance(1000.0F);
        root.add(part);

        staticPart = new StaticObjectPart("stump", 50.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1000.0F);
        root.add(staticPart);

        staticPart = new StaticObjectPart("hillLeft", 500.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        part = new StaticObjectPart("haystack1", 400.0F);
        root.add(part);
        part.setParallaxDistance(1200.0F);

        part = new StaticObjectPart("haystack2", 400.0F);
        root.add(part);
        part.setParallaxDistance(1200.0F);

        part = new StaticObjectPart("fence", 350.0F);
        root.add(part);
        part.setParallaxDistance(1200.0F);

        // The sheep use 1500, further than the barn and fences around them at 1200.
        part = new SheepPart();
        root.add(part);
        part.setParallaxDistance(1500);

        part = new StaticObjectPart("barn", 450.0F);
        root.add(part);
        part.setParallaxDistance(1200.0F);

        part = new HouseWheelPart("windMill", 450.0F);
        root.add(part);
        part.setParallaxDistance(1200.0F);

        staticPart = new StaticObjectPart("bridge", 1500.0F);
        staticPart.snowInWinter = true;
        root.add(staticPart);
        staticPart.setParallaxDistance(1200.0F);

        staticPart = new StaticObjectPart("bridgeShadow", 1500.0F);
        staticPart.snowInWinter = true;
        root.add(staticPart);
        staticPart.setParallaxDistance(1200.0F);


        part = new RiverPart();
        root.add(part);
        part.setParallaxDistance(1200.0F);

        staticPart = new StaticObjectPart("riverBushRight", 400.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        staticPart = new StaticObjectPart("riverBushLeft", 1000.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        BirdLandscapePart birds = new BirdLandscapePart(500.0F, "birds", "hillLeft");
        root.add(birds);
        // Sets the birds to 1500.
        birds.setParallaxDistance(1500.0F);
        // The bird part gets a vector height of 500. It is built with "hillLeft", the name of the
        // hill part added earlier.
        birds.setVectorHeight(500.0F);

        staticPart = new StaticObjectPart("villageHill", 1500.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1500.0F);
        root.add(staticPart);

        part = new BuildingLightsPart("village");
        part.setParallaxDistance(1500.0F);
        root.add(part);

        staticPart = new StaticObjectPart("woodland", 2000.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1500.0F);
        root.add(staticPart);

        staticPart = new StaticObjectPart("hillRight", 1000.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        staticPart = new StaticObjectPart("hillRightFrontForest", 1000.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        staticPart = new StaticObjectPart("hillRightBackForest", 1800.0F);
        staticPart.snowInWinter = true;
        staticPart.setParallaxDistance(1200.0F);
        root.add(staticPart);

        part = new FirStaticPart();
        part.setParallaxDistance(1200.0F);
        root.add(part);

        SnowmanPart snowman = new SnowmanPart("snowman");
        // The snowman sits at vector position (250, 950), next to the pumpkin at (240, 954).
        snowman.vectorX = 250.0F;
        snowman.vectorY = 950.0F;
        snowman.setParallaxDistance(1000.0F);
        root.add(snowman);

        AirplanesPart planes = new AirplanesPart();
        // Airplanes have an identity scale of 0.1 at distance 1000 and spawn with y between 400
        // and 820 and distance between 350 and 1100.
        planes.identityDistance = 1000.0F;
        planes.identityScale = 0.1F;
        planes.yRange = new FloatRange(400.0F, 820.0F);
        planes.distanceRange = new FloatRange(350.0F, 1100.0F);
        root.add(planes);

        BalloonsPart balloons = new BalloonsPart("balloons", "hillRight");
        balloons.fiestaSpawnScreenXRandomizer = new BalloonsPart.FiestaSpawnScreenXRandomizer(balloons) {
            // Spawn x falls in one of two bands and never in the middle one. About 40% of spawns
            // land in 0 to 350 and the rest in 650 to 1280, both then multiplied by the vector
            // scale. At scale 2 the right band becomes 1300 to 2560.
            @Override
            public float randomize() {
                float value;
                if (Math.random() < 0.4) {
                    value = RandomUtils.randomFloatBetween(0.0F, 350.0F);
                    value *= WinterLandscape.this.getView().getVectorScale();
                } else {
                    value = RandomUtils.randomFloatBetween(650.0F, 1280.0F);
                    value *= WinterLandscape.this.getView().getVectorScale();
                }

                return value;
            }
        };
        // The ground level is 890 vector units, converted with the view's vector scale.
        balloons.setGroundLevel(getView().getVectorScale() * 890.0F);
        balloons.setParallaxDistance(1500.0F);
        root.add(balloons);

        part = new MountainsPart();
        root.add(part);
        part.setParallaxDistance(2000.0F);

        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(50.0F);
        pumpkin.setParallaxDistance(1000.0F);
        pumpkin.x = 240.0F;
        pumpkin.y = 954.0F;
        pumpkin.scaleRadiusPercent = 0.1F;
        pumpkin.identityScale = 1.0F;
        root.add(pumpkin);
        // The egg hunt part is added only when the egg model is enabled, and it is added last.
        if (getContext().eggModel.isEnabled()) {
            root.add(new EggHuntPart());
        }

        // Sound exists only with a sound manager. It is given the play state before start so it
        // does not begin playing while the landscape is paused.
        if (this.getContext().soundManager != null) {
            this.soundController = new ValleySoundController(this.getContext(), this.windModel);
            this.soundController.setPlay(this.isPlay());
            this.soundController.start();
        }
    }

    @Override
    protected void doPlayChange(boolean play) {
        this.windModel.setPlay(play);
        if (this.soundController != null) {
            this.soundController.setPlay(play);
        }

    }
}
