/*
 * Assembles a winter town landscape. doInit sets up the view and a GroundParallaxShift projector,
 * then nests mountains, lights, trees, aircraft, balloons, the second house line, ground layers,
 * birds, a new-year tree, a snowman, pumpkins and, optionally, an egg hunt inside one season book.
 * The welriVex ground layer is the shared hub: it holds the streets, actors and cafe that the
 * traffic controller, setupScreenshot and setupVideoCapture fill. A wind model and, when sound is
 * available, a sound controller follow play changes and are released in doDispose. doInit must
 * therefore run before any other method here.
 */
package app.halloween;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import app.config2.FloatRange;
import app.config2.RotationUtils;
import app.egg.EggModel;
import app.gl.PerspectiveHelper;
import app.street.Drawables;
import app.town.house.TownLandscapePart;
import app.town2.StreetDecor;

import landscape.birds.BirdLandscapePart;

import rs.lib.gl.dragonBones.ArmatureContainer;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.sound.americana.AmericanaSoundController;

public class WinterLandscape extends Landscape {

    /**
     * Built in doInit over welriVex's first two roads and added to welriVex; cleared in doDispose.
     */
    public StreetDecor trafficController;
    /**
     * Created in doInit and shared with the sound controller; doDispose and doPlayChange
     * dereference it without a null check.
     */
    private DynamicWindModel windModel;
    public TownLandscapePart secondLine;
    /**
     * Stays null when the context has no sound manager, so every use checks for null.
     */
    private AmericanaSoundController soundController;
    public BalloonsPart balloons;
    /**
     * Ground layer at parallax distance 220 holding the streets, roads, actors, controllers and
     * cafe that the setup methods use.
     */
    public Drawables welriVex;

    @Override
    protected void doDispose() {
        // Own resources are released and references dropped before the base class disposes the
        // rest.
        this.windModel.dispose();
        this.windModel = null;
        if (this.soundController != null) {
            this.soundController.dispose();
        }
        this.soundController = null;
        this.trafficController = null;
        this.secondLine = null;
        this.welriVex = null;
        super.doDispose();
    }

    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        // 80 / 75 is about 1.0667; this vector scale multiplies many vector coordinates below,
        // e.g. the balloon ground level becomes 865 * 1.0667, about 922.7.
        view.setVectorScale(80 / 75f);
        view.setLandParallaxRadiusVector(40, 20);
        view.setParallaxFocalLength(1);
        // Matches the 220 distance of the ground1 and welriVex parts, the land line the ground
        // projector measures from.
        view.setParallaxDistanceToLand(220);
        setView(view);

        // The subclass hooks into the view's parallax changes, so the view must already be set.
        PerspectiveHelper perspectiveHelper = new GroundParallaxShift(getView());
        perspectiveHelper.calculateFromPoints(1121.0668f, 1170.1334f, 1280.0001f, 826.6667f);
        perspectiveHelper.setBaseValue(810.6667f);

        // This scale is also the pseudo-Z factor for the tree and snowman: 4.2323 * 244 is about
        // 1032.7.
        perspectiveHelper.scale = 4.23225806451613f;
        perspectiveHelper.setEnabled(false);
        view.projector = perspectiveHelper;

        SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
        seasonBook.setServerResidenceForNativeLandscape(this, 0);
        // The season book is the single parent of every part built below, except the parts nested
        // inside townLandscapePart and welriVex.
        view.landPart.add(seasonBook);

        this.windModel = new DynamicWindModel();
        this.windModel.setContext(getContext());
        this.windModel.setPlay(isPlay());

        MountainsPart mountainsPart = new MountainsPart();
        seasonBook.add(mountainsPart);

        LandscapePart ozerkiLights = new OzerkiLights();
        ozerkiLights.setParallaxDistance(700);
        seasonBook.add(ozerkiLights);

        TreesPart treesPart = new TreesPart();
        treesPart.setParallaxDistance(500);
        seasonBook.add(treesPart);

        seasonBook.add(new WaterPumpPart());
        seasonBook.add(new WaterTowerPart());

        AirplanesPart airplanesPart = new AirplanesPart();
        airplanesPart.yRange = new FloatRange(500f, 850f);
        airplanesPart.distanceRange = new FloatRange(500f, 2500f);
        seasonBook.add(airplanesPart);

        this.balloons = new BalloonsPart("balloons", "trees");
        BalloonsPart balloonsPart = this.balloons;
        balloonsPart.zRange = new FloatRange(350f, 1200f);
        balloonsPart.setGroundLevel(865.0f * getView().getVectorScale());
        seasonBook.add(balloonsPart);

        // Distance 275 matches the far distance in GroundParallaxShift; EggHuntPart and the bird
        // part look up a container by this "secondLine" name.
        TownLandscapePart townLandscapePart = new TownLandscapePart("secondLine");
        this.secondLine = townLandscapePart;
        townLandscapePart.setParallaxDistance(275);
        seasonBook.add(townLandscapePart);

        // Added inside the second line, so it shares that part's 275 distance, while ground1 below
        // is added to the season book at 220.
        AirCoveredPart airCoveredPart = new AirCoveredPart("ground2", 250, 280);
        airCoveredPart.snowInWinter = true;
        townLandscapePart.add(airCoveredPart);

        AirCoveredPart airCoveredPart2 = new AirCoveredPart("ground1", 150, 250);
        airCoveredPart2.snowInWinter = true;
        airCoveredPart2.setParallaxDistance(220);
        seasonBook.add(airCoveredPart2);

        Drawables welriVex = new Drawables("welriVex");
        welriVex.setParallaxDistance(220);
        seasonBook.add(welriVex);
        this.welriVex = welriVex;

        // Requires roadArray[1] to be a Street and roadArray[0] a CarStreet; any other type fails
        // the cast.
        this.trafficController = new StreetDecor(welriVex, (Street) welriVex.roadArray[1], (CarStreet) welriVex.roadArray[0]);
        welriVex.add(this.trafficController);

        BirdLandscapePart birdLandscapePart = new BirdLandscapePart(300, "birds", "secondLine");
        birdLandscapePart.setParallaxDistance(Float.NaN);
        birdLandscapePart.setBirdType("crow");
        seasonBook.add(birdLandscapePart);
        birdLandscapePart.setVectorHeight(150);

        // Tree and snowman stand at distance 244, between the ground at 220 and the second line at
        // 275, with pseudo-Z about 1032.7.
        NewyearTreePart newyearTreePart = new NewyearTreePart(244, "newyearTree", "shadow");
        newyearTreePart.vectorX = 578;
        newyearTreePart.vectorY = 1135;
        newyearTreePart.setPseudoZ(perspectiveHelper.scale * 244f);
        welriVex.add(newyearTreePart);

        SnowmanPart snowmanPart = new SnowmanPart("snowman", "shadow");
        // 0.6 * 1.0667 gives a snowman scale of about 0.64.
        snowmanPart.scale = 0.6f * getView().getVectorScale();
        snowmanPart.vectorX = 450;
        snowmanPart.vectorY = 1130;
        snowmanPart.setPseudoZ(perspectiveHelper.scale * 244f);
        snowmanPart.setDistance(244);
        welriVex.add(snowmanPart);

        PumpkinLayer pumpkinLayer = new PumpkinLayer();
        welriVex.add(pumpkinLayer);

        EggModel eggModel = getContext().eggModel;
        // The egg hunt part is added only when the egg model is enabled; it needs the welriVex and
        // secondLine containers created above.
        if (eggModel.isEnabled()) {
            EggHuntPart eggHuntPart = new EggHuntPart();
            seasonBook.add(eggHuntPart);
        }

        // Without a sound manager no controller is created, and the field stays null for
        // doPlayChange and doDispose.
        if (this.getContext().soundManager != null) {
            AmericanaSoundController americanaSoundController = new AmericanaSoundController(getContext(), this.windModel);
            this.soundController = americanaSoundController;
            americanaSoundController.setPlay(isPlay());
            this.soundController.start();
        }
    }

    @Override
    protected void doPlayChange(boolean byUser) {
        // The flag received here is forwarded unchanged as the play state of both the wind model
        // and the sound controller.
        this.windModel.setPlay(byUser);
        AmericanaSoundController americanaSoundController = this.soundController;
        if (americanaSoundController != null) {
            americanaSoundController.setPlay(byUser);
        }
    }

    /**
     * Rebuilds welriVex as a fixed scene: 15 men, parked vehicles, a cat, a gentleman with a dog,
     * a Harley with a rider, a cyclist and two cafe guests. All x positions are vector units times
     * the scale, e.g. 180 * 1.0667 is about 192. onDone is called synchronously at the end.
     */
    @Override
    public void setupScreenshot(String optionName, Runnable onDone) {
        welriVex.clear();
        welriVex.getMenController().populate(15);

        // Street 0 must be a CarStreet with at least two lanes; lanes 0 and 1 are used below.
        CarStreet carStreet = (CarStreet) this.welriVex.streets.get(0);
        float scale = getView().getVectorScale();

        StreetLocation streetLocation = new StreetLocation();
        streetLocation.lane = carStreet.lanes[1];
        streetLocation.x = scale * 180f;
        // Vehicles here get positions but no start() call, unlike in setupVideoCapture.
        final SchoolBus schoolBus = new SchoolBus(this.welriVex);
        schoolBus.setStreetLocation(streetLocation);

        StreetLocation streetLocation2 = new StreetLocation();
        streetLocation2.lane = carStreet.lanes[0];
        streetLocation2.x = scale * 520f;
        final Pobeda pobeda = new Pobeda(this.welriVex);
        pobeda.color1 = 5733283;
        pobeda.setStreetLocation(streetLocation2);

        StreetLocation streetLocation3 = new StreetLocation();
        streetLocation3.lane = carStreet.lanes[0];
        streetLocation3.x = scale * 900f;
        final FordCrown fordCrown = new FordCrown(this.welriVex);
        fordCrown.police = true;
        fordCrown.setStreetLocation(streetLocation3);
        fordCrown.setTicker(getContext().ticker);
        fordCrown.setPlay(true);
        fordCrown.setBeaconOn(true);

        StreetLocation streetLocation4 = new StreetLocation();
        streetLocation4.lane = carStreet.lanes[1];
        streetLocation4.x = scale * 1090f;
        final Taxi taxi = new Taxi(this.welriVex);
        taxi.taxi = false;
        taxi.color1 = 13727899;
        taxi.setStreetLocation(streetLocation4);

        CarStreet carStreet2 = (CarStreet) this.welriVex.streets.get(3);
        CarStreet carStreet3 = (CarStreet) this.welriVex.streets.get(3);

        StreetLocation streetLocation5 = new StreetLocation();
        streetLocation5.lane = carStreet3.lanes[0];
        streetLocation5.x = scale * 825f;
        final Mustang mustang1 = new Mustang(this.welriVex);
        mustang1.color1 = 6660951;
        mustang1.setStreetLocation(streetLocation5);

        Cat cat = (Cat) ClassicCreatureFactory.create(this.welriVex.getCreatureContext(), "cat");
        cat.vectorScale = 0.5f * scale;
        cat.setDirection(1);
        // The cat stands at z2 of street 1 and x 800 * scale, at half the vector scale and facing
        // direction 1.
        Road road = (Street) this.welriVex.streets.get(1);

        CatBody catBody = cat.getCatBody();
        catBody.setStyle(CatBody.BLACK);
        catBody.selectArmature("Profile");

        cat.setWorldX(800 * scale);
        cat.setWorldZ(road.z2 - 0 * scale);

        this.welriVex.addActor(cat);

        MenController menController = this.welriVex.getMenController();
        final Man gentleman = menController.getFactory().createMan("gentleman");
        ArmatureContainer manBody = gentleman.getManBody();
        gentleman.profileProjection = true;
        gentleman.randomise();

        StreetLocation streetLocation6 = new StreetLocation();
        streetLocation6.road = (Street) this.welriVex.roads.get(1);
        streetLocation6.x = scale * 380f;
        streetLocation6.z = streetLocation6.road.z2 - 0 * scale;
        streetLocation6.direction = 2;
        gentleman.selectStreetLocation(streetLocation6);

        Armature renderArm = manBody.getCurrentArmature();
        Animation anim = renderArm.getAnimation();
        // Going to the first frame and then advancing 800 fixes the gentleman's pose for the shot.
        anim.gotoAndStop("default");
        anim.advanceTime(800);

        Dog dog = (Dog) ClassicCreatureFactory.create(this.welriVex.getCreatureContext(), "dog");
        DogBody dogBody = dog.getDogBody();
        dogBody.color = 0;
        dog.randomise();

        dogBody.selectArmature("Profile");

        float dogScale = 0.35f * scale;
        dog.vectorScale = dogScale;
        // The dog stands 20 units from the gentleman on the side given by the sign of his
        // direction (sign +1 gives x + 20) and copies his z, direction and speed.
        dog.setWorldX(gentleman.getWorldX() + RotationUtils.getSign(gentleman.getDirection()) * 20f);
        dog.setWorldZ(gentleman.getWorldZ());
        dog.setDirection(gentleman.getDirection());
        dog.setSpeed(gentleman.getSpeed());
        this.welriVex.addActor(dog);

        Harley harley = new Harley(this.welriVex);
        harley.randomise();

        Man gentleman2 = (Man) ClassicCreatureFactory.create(this.welriVex.getCreatureContext(), "gentleman");
        gentleman2.setInteractive(false);
        gentleman2.canBeBig = false;
        gentleman2.setProjector(null);
        gentleman2.setWorldZ(harley.getWorldZ());
        gentleman2.role = Gentleman.BIKER;
        gentleman2.randomise();

        ArmatureContainer body = gentleman2.getBody();

        // The biker uses the "Sit" armature with the Harley driver pose, and four right-side bones
        // are hidden.
        Armature arm = body.selectArmature("Sit");
        Animation anim2 = arm.getAnimation();
        anim2.gotoAndStop("harley_driver");

        arm.findBone("ShoulderRight").setVisible(false);
        arm.findBone("ForearmRight").setVisible(false);
        arm.findBone("ThighRight").setVisible(false);
        arm.findBone("LegRight").setVisible(false);

        harley.selectDriver(gentleman2);

        CarStreet street0 = (CarStreet) this.welriVex.streets.get(0);
        StreetLocation location3 = new StreetLocation();
        location3.lane = street0.lanes[1];
        location3.x = scale * 680f;
        // The Harley goes on lane 1 of street 0 at 680 * scale, about 725.
        harley.setStreetLocation(location3);

        Man bikeMan = (Man) ClassicCreatureFactory.create(this.welriVex.getCreatureContext(), "gentleman");
        // The cyclist reuses the dog's 0.35 scale factor.
        bikeMan.vectorScale = dogScale;
        bikeMan.canBeBig = false;
        bikeMan.randomise();

        bikeMan.setDirection(1);
        DisplayObjectContainer bikeSymbolSkin = (DisplayObjectContainer) this.welriVex.getActorsSpriteTree().buildByKey("BikeSymbol");
        Bike bike = new Bike(this.welriVex.getActorsSpriteTree(), this.welriVex.getView(), bikeMan, bikeSymbolSkin);

        bike.build();

        StreetLocation streetLocation7 = new StreetLocation();
        streetLocation7.road = (Street) this.welriVex.roads.get(4);
        streetLocation7.x = scale * 590f;
        streetLocation7.z = streetLocation7.road.z2 - scale * 0;

        this.welriVex.addActor(bikeMan);

        // The cyclist is placed at road 4's z2 and x 590 * scale after being added as an actor.
        bikeMan.setWorldZ(streetLocation7.z);
        bikeMan.setWorldX(streetLocation7.x);

        // getChairPair must return at least two chairs; both get a seated man.
        CafeChairLocation[] chairs = this.welriVex.getCafe().getChairPair();
        menController.spawnManInChair(chairs[0]);
        menController.spawnManInChair(chairs[1]);

        onDone.run();
    }

    /**
     * Like setupScreenshot, but with 10 men, particles cleared and every vehicle started, so the
     * scene moves from the capture's first frame.
     */
    @Override
    public void setupVideoCapture(String optionName) {
        welriVex.clear();
        welriVex.getMenController().populate(10);
        welriVex.getParticleManager().clean();

        CarStreet carStreet = (CarStreet) this.welriVex.streets.get(0);
        float scale = getView().getVectorScale();

        StreetLocation streetLocation = new StreetLocation();
        streetLocation.lane = carStreet.lanes[1];
        // The school bus starts at x -100 * scale, off the left edge of the street coordinates.
        streetLocation.x = scale * -100f;
        final SchoolBus schoolBus = new SchoolBus(this.welriVex);
        schoolBus.setStreetLocation(streetLocation);
        schoolBus.start();

        StreetLocation streetLocation4 = new StreetLocation();
        streetLocation4.lane = carStreet.lanes[1];
        streetLocation4.x = scale * 890f;
        final Taxi taxi = new Taxi(this.welriVex);
        taxi.taxi = false;
        taxi.color1 = 13727899;
        taxi.setStreetLocation(streetLocation4);

        taxi.start();

        StreetLocation streetLocation2 = new StreetLocation();
        streetLocation2.lane = carStreet.lanes[0];
        streetLocation2.x = scale * 750f;
        final Pobeda pobeda = new Pobeda(this.welriVex);
        pobeda.color1 = 5733283;
        pobeda.setStreetLocation(streetLocation2);

        pobeda.start();

        StreetLocation streetLocation3 = new StreetLocation();
        streetLocation3.lane = carStreet.lanes[0];
        streetLocation3.x = scale * 1490f;
        final FordCrown fordCrown = new FordCrown(this.welriVex);
        fordCrown.police = true;
        fordCrown.setBeaconOn(true);
        fordCrown.setStreetLocation(streetLocation3);
        fordCrown.setTicker(getContext().ticker);
        // 200 / 1000 times scale gives about 0.213 at scale 1.0667; the police car and both
        // Mustangs share this preferred speed.
        float preferredVx = scale * 200f / 1000f;
        fordCrown.preferredVx = preferredVx;
        fordCrown.start();

        CarStreet carStreet3 = (CarStreet) this.welriVex.streets.get(3);

        StreetLocation streetLocation6 = new StreetLocation();
        streetLocation6.lane = carStreet3.lanes[0];
        streetLocation6.x = scale * 800f;
        final Mustang mustang1 = new Mustang(this.welriVex);
        mustang1.color1 = 6660951;
        mustang1.preferredVx = preferredVx;
        mustang1.setStreetLocation(streetLocation6);
        mustang1.start();

        CarStreet carStreet4 = (CarStreet) this.welriVex.streets.get(3);

        StreetLocation streetLocation5 = new StreetLocation();
        streetLocation5.lane = carStreet4.lanes[1];
        streetLocation5.x = scale * 100f;
        final Mustang mustang2 = new Mustang(this.welriVex);
        mustang2.color1 = 7891026;
        mustang2.preferredVx = preferredVx;
        mustang2.setStreetLocation(streetLocation5);
        mustang2.start();

        // A Harley from the motorbike controller takes lane 1 of street 0 with a faster preferred
        // speed: 350 / 1000 * 1.0667, about 0.373.
        Motorbike through = this.welriVex.getMotorbikesController().randomise(MotorbikesController.HARLEY);
        carStreet = (CarStreet) this.welriVex.streets.get(0);
        streetLocation = new StreetLocation();
        streetLocation.lane = carStreet.lanes[1];
        streetLocation.x = scale * 80f;
        through.preferredVx = scale * 350f / 1000f;
        through.setStreetLocation(streetLocation);
        through.start();

        MenController menController = this.welriVex.getMenController();

        // Two each of bikes, dog walkers and cats come from welriVex's own controllers instead of
        // being placed by hand.
        this.welriVex.getBikesController().spawn(false);
        this.welriVex.getBikesController().spawn(false);
        this.welriVex.getDogWalkersController().spawn(false);
        this.welriVex.getDogWalkersController().spawn(false);

        this.welriVex.getCatController().spawn(false);
        this.welriVex.getCatController().spawn(false);

        // Same two-chair requirement as in setupScreenshot.
        CafeChairLocation[] chairs = this.welriVex.getCafe().getChairPair();
        menController.spawnManInChair(chairs[0]);
        menController.spawnManInChair(chairs[1]);
    }
}
