/*
 * Builds and drives a town landscape. doInit creates the view with its parallax and perspective
 * settings, plus a season book holding the ground, buildings, the welriVex street scene with its
 * nested parts, birds, airplanes and balloons. One wind model feeds the lanterns and the optional
 * sound controller, and play changes reach both. Two setup methods reset the street scene and
 * place a fixed cast of vehicles, people and animals for screenshots or video capture. Tag "1"
 * screenshots also add two lightning sprites to the sky, which doDetach removes again.
 */
package app.landscape.content;

import dragonBones.animation.Animation;

import landscape.birds.BirdLandscapePart;
import app.device.DeviceInfo;
import app.egg.EggModel;
import app.lightning.LighteningBox;
import app.lightning.LighteningSprite;
import app.house3.FirstLineHouses;
import app.config2.FloatRange;
import app.config2.RotationUtils;
import app.gl.PerspectiveHelper;
import app.dates.SeasonalVisibility;
import app.houses.SecondLineLandscape;
import app.sky.ClassicSky;
import app.town.TownWelriVex;
import app.datetime.PeriodicTimer;
import app.device2.Assertions;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.dragonBones.ArmatureContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.Task2;

import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.lantern.Lanterns;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.moroz.Moroz;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MorozClausController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.sound.town.TownSoundController;

public class TownLandscape extends Landscape {
	/**
	 * Created only by setupVideoCapture. It is set to null when it fires, disposed if the Moroz
	 * actor exits first, and disposed in doDispose if still pending.
	 */
	private PeriodicTimer giftTimer;
	private TownWelriVex welriVex;
	private DynamicWindModel windModel;
	private TownSoundController soundController;
	/**
	 * True while the two lightning sprites sit in the sky atmosphere. addSkyObjects sets it and
	 * doDetach clears it, so the sprites are never added twice.
	 */
	private boolean decorated = false;
	public BalloonsPart balloons;
	public FirstLineHouses cafePart;
	public SecondLineLandscape extraPart;

	/**
	 * Calls addSkyObjects and then done: at once if the atmosphere atlas is loaded, otherwise
	 * after the texture load task finishes. The listener removes itself, so done runs once per
	 * call.
	 */
	private void runAfterSkyReady (final Runnable done) {
		ClassicSky sky = this.getView().skyPart.getSky();
		final LighteningBox atmosphere = sky.atmosphere;
		if (atmosphere.isAtlasLoaded()) {
			this.addSkyObjects();
			done.run();
			return;
		}
		final Task2 task = atmosphere.loadTexture();
		task.onFinishSignal.add(new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				task.onFinishSignal.remove(this);
				TownLandscape.this.addSkyObjects();
				done.run();
			}
		});
	}

	/**
	 * Adds two lightning sprites placed 180 and 120 scaled units left of the sky's horizontal
	 * middle. With s = 1.0666667 on a phone, the first lands at y = -40s - 180s = -220s ≈ -234.7
	 * and the second at 40s - 180s = -140s ≈ -149.3. Tablets subtract 250s instead, and other
	 * devices subtract nothing.
	 */
	private void addSkyObjects () {
		if (this.decorated) return;
		ClassicSky sky = getView().skyPart.getSky();
		LighteningBox atmosphere = sky.atmosphere;
		LighteningSprite b = atmosphere.createLightening(5);
		atmosphere.addChild(b);
		float s = getView().getVectorScale();
		// Subtracting half the body width makes the offset apply to the sprite's centre rather
		// than its left edge.
		b.setX(-180 * s + sky.getWidth() * 1/2 - b.getBody().getWidth() / 2);
		float y = -40 * s;
		if (DeviceInfo.isTablet) {
			y -= 250 * s;
		} else if (DeviceInfo.isPhone) {
			y -= 180 * s;
		}
		b.setY(y);

		b = atmosphere.createLightening(2);
		atmosphere.addChild(b);
		b.setX(-120 * s + sky.getWidth() * 1 / 2 - b.getBody().getWidth() / 2);
		y = 40 * s;
		if (DeviceInfo.isTablet) {
			y -= 250 * s;
		} else if (DeviceInfo.isPhone) {
			y -= 180 * s;
		}
		b.setY(y);
		decorated = true;
	}
	
	private void removeSkyObjects() {
		ClassicSky sky = getView().skyPart.getSky();
		// Removes every child of the atmosphere, not only the two lightning sprites.
		sky.atmosphere.removeChildren();
	}
	
	@Override
	protected void doDetach() {
		// Sprites are removed only if they were added. Clearing the flag lets a later screenshot
		// add them again.
		if (decorated) {
			removeSkyObjects();
			decorated = false;
		}
		super.doDetach();
	}
	
	@Override
	protected void doDispose() {
		// windModel is always created in doInit. The sound controller exists only with audio, and
		// the gift timer only after video capture, hence their null checks.
		windModel.dispose();
		windModel = null;
		if (soundController != null) {
			soundController.dispose();
			soundController= null;
		}
		if (giftTimer != null) {
			giftTimer.dispose();
			giftTimer = null;
		}
		cafePart = null;
		extraPart = null;
		welriVex = null;
		super.doDispose();
	}

	@Override
	protected void doInit () {
		LandscapeView view = new LandscapeView(this);
		
		// A vector scale of 1.0666667 multiplies the design coordinates used below, e.g. snowman
		// scale 0.6 × 1.0666667 ≈ 0.64 and balloon ground level 922 × 1.0666667 ≈ 983.5.
		view.setVectorScale(1.0666667f);
		// important for parallax. bigger radius lets views to parallax more
		view.setLandParallaxRadiusVector(40, 10); 
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(400f);

		this.setView(view);
		
		PerspectiveHelper projector = new PerspectiveHelper();
		projector.calculateFromPoints(1131.7334f, 1226.6667f, 1257.6001f, 826.6667f);
		projector.scale = 4.2322583f;
		projector.setBaseValue(810.6667f);
		// The projector is configured from two point pairs and then disabled before the view
		// receives it.
		projector.setEnabled(false);
		view.projector = projector;

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		// The book is the root for the landscape parts. Parts added to welriVex are nested
		// inside it and share its parallax distance of 400.
		book.setServerResidenceForNativeLandscape(this, 0);

		view.landPart.add(book);

		// Created before the lanterns and sound controller that take it, and started or paused
		// with the landscape's play state.
		windModel = new DynamicWindModel();
		windModel.setContext(getContext());
		windModel.setPlay(this.isPlay());
		AirCoveredPart ground = new AirCoveredPart("ground", 100, 500);
		ground.setDistance(5000f);
		ground.snowInWinter = true;
		// The ground shares parallax distance 400 with welriVex, while its drawing distance is
		// 5000.
		ground.setParallaxDistance(400);
		book.add(ground);

		book.add(new BuildingWindowsLandscape("ozerki"));
		book.add(new LightsSnowLandscape("tv_tower"));
		book.add(new LightsSnowLandscape("cell_tower"));
		
		extraPart = new SecondLineLandscape();
		// The second line of houses gets parallax distance 550, distinct from the street scene's
		// 400.
		extraPart.setParallaxDistance(550f);
		book.add(extraPart);
		
		// The local and the field point to the same object. getWelriVex and the screenshot and
		// video setups read the field.
		TownWelriVex welriVex = this.welriVex = new TownWelriVex("welriVex");
		welriVex.setParallaxDistance(400f);
		book.add(welriVex);

		cafePart = new FirstLineHouses();
		// cafePart must exist before the light switch below, which is handed its house3.
		welriVex.add(cafePart);
		
		ForestPart forest = new ForestPart();
		welriVex.add(forest);

		welriVex.add(new LightSwitchPart("cafe", cafePart.house3));

		SweeperPart sweeper = new SweeperPart ("monument");
		welriVex.add(sweeper);
		
		welriVex.add(new PosterPart("booth"));

		// Four lanterns at distance 225, the same distance PumpkinTreePart uses. The lantern at
		// index 1 carries egg 7 of the egg model.
		Lanterns lanterns = new Lanterns(4, 225f, windModel);
		EggModel eggModel = getContext().eggModel;
		lanterns.getLanternAtIndex(1).egg = eggModel.getEgg(7);
		welriVex.add(lanterns);
		
		BirdLandscapePart birds = new BirdLandscapePart(300f, "birds", "secondLine");
		birds.setParallaxDistance(Float.NaN);
		birds.setBirdType("crow");
		book.add(birds);
		
		// Vector height is set after the birds join the book.
		birds.setVectorHeight(150f);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(500, 850);
		airplanes.distanceRange = new FloatRange(500, 2500);
		book.add(airplanes);
		
		GarlandGroup garland = new GarlandGroup();
		welriVex.add(garland);
		
		LandscapePart newYearTreePart = new NewyearTreePart (269, "newyearTree", "first_line_house_7");
		newYearTreePart.vectorX = 578;
		newYearTreePart.vectorY = 1085;
		welriVex.add(newYearTreePart);
		
		SnowmanPart snowmanPart = new SnowmanPart("snowman", "booth");
		snowmanPart.vectorX = 605;
		snowmanPart.vectorY = 1160;
		snowmanPart.setDistance(206);
		snowmanPart.scale = getView().getVectorScale() * 0.6f;
		welriVex.add(snowmanPart);
		
		this.balloons = new BalloonsPart("balloons", "secondLine");
		balloons.zRange = new FloatRange(350, 1200);
		balloons.setGroundLevel(922 * getView().getVectorScale());
		book.add(balloons);

		welriVex.add(new ConditionalContentPart());

		// The egg hunt part is added only if the egg model is active when doInit runs.
		if (getContext().eggModel.isActive()) {
			book.add(new EggHuntLandscape());
		}
		// Sound runs only when the context has an audio context. It starts in the landscape's
		// current play state.
		if (getContext().audioContext != null) {
			soundController = new TownSoundController(getContext(), windModel);
			soundController.setPlay(this.isPlay());
			soundController.start();
		}
	}

	@Override
	protected void doPlayChange (boolean play) {
		// Keeps wind and sound in step with play. Lanterns reach the wind through the shared
		// model.
		windModel.setPlay(play);
		if (soundController != null) soundController.setPlay(play);
	}

	public WelriVex getWelriVex () {
		return welriVex;
	}
	
	@Override
	public void setupScreenshot (String tag, final Runnable done) {
		// Empties the street scene and populates the men controller with 10 before the fixed cast
		// is placed.
		welriVex.clear();
		welriVex.getMenController().populate(10);
		
		// Tag "12" or forced seasonal visibility gives a Moroz scene that drops the small car, the
		// bus, the gentleman and the dog.
		boolean moroz = SeasonalVisibility.forceVisible || tag.equals("12");
		if (moroz) {
			// Moroz stands on the first man street at its z2. x is 515 × s for tag "0" and 525 × s
			// otherwise, e.g. 525 × 1.0666667 = 560.
			Moroz moroz2 = welriVex.getMenController().getMorozClausController().createMan(0);

			WelriVex sl = welriVex;
			int i = sl.manStreetIndices.get(0);
			Street street = sl.streets.get(i);
			StreetLocation loc = new StreetLocation();
			loc.road = street;
			float x = 515;
			if (!Assertions.isEqual(tag, "0")) {
				x = 525;
			}
			x *= getView().getVectorScale();
			loc.x = x;
			loc.z = street.z2;
			moroz2.selectStreetLocation(loc);
			
			// Resetting the animation and advancing it a fixed 400 for tag "0" or 800 otherwise
			// gives the same pose on every capture with that tag.
			Animation animation = moroz2.getBody().getCurrentArmature().getAnimation();
			animation.gotoAndStop("default");
			long time = 400;
			if (!Assertions.isEqual(tag, "0")) {
				time = 800;
			}
			animation.advanceTime(time);
		}
		// Streets are fetched by fixed index: 0 for the cars, 1 for the cat, 4 for the bus.
		CarStreet street = (CarStreet)welriVex.streets.get(0);
		StreetLocation loc;
		WvBug car;
		float s = getView().getVectorScale();
		if (!moroz) {
			loc = new StreetLocation();
			loc.lane = street.lanes[1];
			loc.x = 490 * s;
			car = new WvBug(welriVex);
			car.color1 = 0x7acade;
			car.setStreetLocation(loc);
		}
		
		// The taxi goes in lane 0 at x = 740 × s. The same location object is then moved to x =
		// 220 × s for the lorry.
		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 740 * s;
		Taxi taxi = new Taxi(welriVex);
		taxi.taxi = true;
		taxi.setStreetLocation(loc);

		float x = 220;
		x *= s;
		loc.x = x;
		loc.lane = street.lanes[0];
		Lorry lorry = new Lorry(welriVex);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseStyle();
		lorry.setStreetLocation(loc);
		
		CarStreet upRoad = (CarStreet)welriVex.streets.get(3);
		loc = new StreetLocation();
		loc.lane = upRoad.lanes[0];
		CarStreet busStreet = (CarStreet)welriVex.streets.get(4);
		if (!moroz) {
			loc = new StreetLocation();
			loc.lane = busStreet.lanes[0];
			x = 430;
			x *= s;
			loc.x = x;
			Bus bus = new Bus(welriVex);
			bus.setStreetLocation(loc);
		}
		
		// A gray cat in profile at half the vector scale, placed at x = 350 × s and at road 1's z2
		// minus 10 × s.
		Cat cat = (Cat)ClassicCreatureFactory.create(welriVex.getCreatureContext(), "cat");
		cat.vectorScale = 0.5f * s;
		cat.setDirection(1);
		Street road = welriVex.streets.get(1);
		CatBody catbody = cat.getCatBody();
		catbody.setStyle(CatBody.GRAY);
		catbody.selectArmature("Profile");
		cat.setWorldX(350 * s);
		cat.setWorldZ(road.z2 - 10 * s);
		welriVex.addActor(cat);

		MenController controller = welriVex.getMenController();
		if (!moroz) {
			// A gentleman on road 2 at x = 530 × s and z2, with direction 2. His animation is
			// advanced 800, like the Moroz pose for non-"0" tags.
			Man man = controller.getFactory().createMan("gentleman");
			ArmatureContainer container = man.getManBody();
			man.profileProjection = true;
			man.randomise();
			loc = new StreetLocation();
			road = (Street)welriVex.roads.get(2);
			loc.road = road;
			x = 530 * s;
			loc.x = x;
			float y = 0 * s;
			loc.z = road.z2 - y;
			loc.direction = 2;
			man.selectStreetLocation(loc);

			Animation animation = container.getCurrentArmature().getAnimation();
			animation.gotoAndStop("default");
			animation.advanceTime(800);
			
			Dog dog = (Dog)ClassicCreatureFactory.create(welriVex.getCreatureContext(), "dog");
			DogBody dogBody = dog.getDogBody();
			dogBody.color = 0x0;
			dog.randomise();
			dogBody.selectArmature("Profile");
			dog.vectorScale = 0.35f * s;
			// The dog is offset by 20 × s on the side given by the sign of the man's direction,
			// about 21.3 units with s = 1.0666667. It copies his z, direction and speed.
			dog.setWorldX(man.getWorldX() + (s * 20 * RotationUtils.getSign(man.getDirection())));
			dog.setWorldZ(man.getWorldZ());
			dog.setDirection(man.getDirection());
			dog.setSpeed(man.getSpeed());
			welriVex.addActor(dog);
		}
		
		// Both scene variants seat two men in the cafe's chair pair.
		CafeChairLocation[] chairPair = welriVex.getCafe().getChairPair();
		controller.spawnManInChair(chairPair[0]);
		controller.spawnManInChair(chairPair[1]);
		// Only tag "1" waits for the sky lightning before calling done. Every other tag calls done
		// at once.
		if (Assertions.isEqual(tag, "1")) {
			runAfterSkyReady(done);
		} else {
			done.run();
		}
	}

	@Override
	public void setupVideoCapture (String tag) {
		welriVex.clear();
		welriVex.getMenController().populate(10);
		welriVex.getParticleManager().clean();
		
		MorozClausController morozController = welriVex.getMenController().getMorozClausController();
		StreetLocation loc = new StreetLocation();
		WelriVex sl = welriVex;
		int i = sl.manStreetIndices.get(0);
		final Street street = sl.streets.get(i);
		loc.road = street;
		float x = 430 * getView().getVectorScale();
		loc.x = x;
		loc.z = street.z2 - 0 * getView().getVectorScale();
		loc.direction = 2;
		final Moroz moroz1 = morozController.createMan(0);
		// Preferred and current speed get the same value, proportional to the actor's vectorScale.
		float speed = moroz1.vectorScale * 0.07714286f;
		moroz1.setPreferredSpeed(speed);
		moroz1.setSpeed(speed);
		moroz1.selectStreetLocation(loc);
		moroz1.runScript(new StreetWalkScript(moroz1, street));

		// Gifts launch once when the 2500 timer ends. The listener removes itself and drops the
		// field, so the onExit handler disposes the timer only if it is still pending.
		giftTimer = new PeriodicTimer(2500);
		giftTimer.start();
		giftTimer.finishSignal.add(new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				moroz1.launchGifts();
				giftTimer.finishSignal.remove(this);
				giftTimer = null;
			}
		});

		moroz1.onExit.add(new EventListener<ActorEvent>() {
			@Override
			public void onEvent (ActorEvent e) {
				moroz1.onExit.remove(this);
				if (giftTimer != null) {
					giftTimer.dispose();
					giftTimer = null;
				}
			}
		});

		CarStreet sideStreet = (CarStreet)welriVex.streets.get(0);
		StreetLocation sideLoc = new StreetLocation();
		sideLoc.lane = sideStreet.lanes[0];
		// The taxi starts at 1540 × s in lane 0. The same sideLoc is then reset to x = 0 in lane 1
		// for the lorry.
		sideLoc.x = 1540 * getView().getVectorScale();
		Taxi taxi = new Taxi(welriVex);
		taxi.setStreetLocation(sideLoc);
		taxi.start();
		
		sideLoc.x = 0 * getView().getVectorScale();
		sideLoc.lane = sideStreet.lanes[1];
		Lorry lorry = new Lorry(welriVex);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseStyle();
		lorry.setStreetLocation(sideLoc);
		lorry.start();
		
		CarStreet mainStreet = (CarStreet)welriVex.streets.get(4);
		sideLoc = new StreetLocation();
		sideLoc.lane = mainStreet.lanes[0];
		// The bus starts at the same x as Moroz, 430 × s ≈ 458.7.
		sideLoc.x = x;
		Bus bus = new Bus(welriVex);
		bus.setStreetLocation(sideLoc);
		bus.start();
		
		welriVex.getCatController().spawn(false);
		welriVex.getCatController().spawn(false);
		MenController controller = welriVex.getMenController();
		CafeChairLocation[] chairPair = welriVex.getCafe().getChairPair();
		controller.spawnManInChair(chairPair[0]);
		controller.spawnManInChair(chairPair[1]);
	}
}
