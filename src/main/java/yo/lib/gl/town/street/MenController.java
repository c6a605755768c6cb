/*
 * Keeps a host WelriVex populated with walking and seated men. start seeds benches, cafe chairs,
 * wait areas and streets once, then a UnitSpawnController keeps adding men toward a target count,
 * which is recomputed whenever the landscape moment changes. Each timed spawn becomes a cafe
 * visit, a car ride, a gate appearance or a road walker; walkers get a start and finish location
 * and follow a ManStreetRouter route through a ManRouteScript. afterAdded and afterRemoved keep
 * the local list and the spawn controller's count in step, and onManExit detaches and disposes men
 * that leave. dispose removes the listeners that start attached.
 */
package yo.lib.gl.town.street;

import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.datetime.LocationRecord;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.log.Log;
import app.moment.DeltaFlags;
import app.random.RandomUtils;

import java.util.ArrayList;
import java.util.List;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.script.Script;

import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.CarRideToDoorScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManStreetRouter;
import yo.lib.gl.town.waitarea.ManWaitAreaScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.gl.town.waitarea.WaitAreaLocation;

public class MenController {

	/**
	 * Passed to the spawn controller on every schedule as the average unit life: 20 * 1000 = 20000
	 * ticker units.
	 */
	private static final long AVERAGE_MAN_LIFE = 20 * 1000L;
	private MorozClausController myMorozClausController;
	/**
	 * Reacts only when the delta carries a moment change; a null momentDelta or any other
	 * landscape change leaves the schedule untouched. Rescheduling recomputes the target, so
	 * changes in time of day and density take effect.
	 */
	private final EventListener<Event> onLandscapeContextChange = event -> {
		DeltaEvent v = (DeltaEvent) event;
		LandscapeDelta deltaContext = (LandscapeDelta) v.delta;
		DeltaFlags b = deltaContext.momentDelta;
		if(b == null || !b.moment) return;
		scheduleSpawn();
	};
	/**
	 * Garland visibility switches the MorozClausController on or off through
	 * updateMorozClausControllerEnabled.
	 */
	private EventListener<Object> onGarlandsVisibleChange = (event) -> {

		updateMorozClausControllerEnabled();
	};
	/**
	 * Timed spawns pass useCar true, which is the only path to cafe visits, car rides and gate
	 * appearances; the controller is then re-armed for the next spawn.
	 */
	private final EventListener<Event> onSpawn = (event) -> {

		spawn(true);
		scheduleSpawn();
	};
	/**
	 * Removes itself first so a man cannot trigger it twice; the man leaves the host only if still
	 * a child, but is disposed in every case.
	 */
	private EventListener<Event> onManExit = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Man man = (Man)((ActorEvent)event).actor;
			man.onExit.remove(onManExit);
			if (myHost.isChild(man)) {
				myHost.removeActor(man);
			}
			man.dispose();
		}
	};
	/**
	 * Base cap before density scaling in findExpectedCount; it is public, and a change applies
	 * from the next schedule or populate.
	 */
	public int maxMenCount = 12;
	/**
	 * Filled only by afterAdded and emptied only by afterRemoved; its size feeds the spawn
	 * controller and the textures.
	 */
	private ArrayList<Man> myMen = new ArrayList<>();
	/**
	 * Ticker time after which doSpawn may send the next man to the cafe; scheduleEnterToCafe
	 * replaces the -1 when a cafe exists.
	 */
	private float myCafeEntranceTime = -1;
	protected WelriVex myHost;
	private ManStreetRouter myRouter;
	protected ClassicManFactory myFactory;
	/**
	 * The landscape's sun ticker, used as the clock for cafe timing and for the spawn controller.
	 */
	private LocationRecord myTicker;
	private UnitSpawnController mySpawnController;
	public final MenDensityController densityController;

	/**
	 * Builds the router, factory, spawn controller and density controller only; no listener is
	 * attached until start.
	 */
	public MenController(WelriVex host) {
		myHost = host;
		myRouter = new ManStreetRouter(myHost);
		myFactory = new ClassicManFactory(myHost.getCreatureContext());
		myTicker = myHost.getContext().sun;
		mySpawnController = new UnitSpawnController(myTicker);
		densityController = new MenDensityController(host.context);
	}

	/**
	 * Sends a new chair man from a road entrance along a route that ends at a random cafe chair.
	 * It does nothing when the cafe is missing or closed, the weather is bad, or no chair is
	 * returned.
	 */
	private void enterToCafe() {
		Cafe cafe = myHost.getCafe();
		if(cafe == null || !cafe.isOpen()) return;
		if(!cafe.isGoodWeather()) return;
		CafeChairLocation chair = cafe.randomiseChair(true);
		if(chair == null) return;
		Man man = randomiseChairMan();
		StreetLocation entrance = myHost.getMenController().randomiseRoadEntrance(man);
		ArrayList<StreetLocation> route = myHost.getMenController().myRouter.buildRoute(entrance, chair);
		man.runScript(new ManRouteScript(man, route));
	}
	
	/**
	 * Returns 0 when spawning is off or visibility is not ready. The int cast happens before the
	 * night doubling: 12 men at density 0.45 gives 5.4, cut to 5; with forecast flag 3 set that
	 * becomes 10, and garlands add 2 for 12.
	 */
	private int findExpectedCount() {
		LandscapeContext context = myHost.getContext();
		if(!WelriVex.SPAWN_MEN || !context.getWeather().visibility.isReady()) return 0;
		float density = densityController.findCurrentDensity();
		float maxCount = maxMenCount * density;

		boolean isNight = context.getMomentDay().hasForecastFlag(3);
		int expectedCount = (int)maxCount * (isNight ? 2 : 1);
		if(context.precipitation.isGarlandsVisible()) expectedCount += 2;
		return expectedCount;
	}

	/**
	 * Both bounds are strict, so exactly 14.0 or 16.0 falls outside the window.
	 */
	private boolean isGoFromSchoolTime() {
		float localTime = myHost.getContext().getMoment().getLocalRealHour();
		return (localTime > 14 && localTime < 16);
	}

	/**
	 * Strict bounds: only local hours strictly between 8 and 9 count.
	 */
	private boolean isGoToSchoolTime() {
		float localTime = myHost.getContext().getMoment().getLocalRealHour();
		return (localTime > 8 && localTime < 9);
	}
	
	/**
	 * Must run after every change to myMen so the spawn controller and textures see the same
	 * count.
	 */
	private void onCountChange() {
		int manCount = myMen.size();
		mySpawnController.setUnitCount(manCount);
		myHost.getContext().getTextures().setManCount(manCount);
	}

	/**
	 * With 8 chairs at density 0.5 the base is 4; jitter of ±0.75 plus 0.5 gives 3.75 to 5.25,
	 * clamped to 0..8 and floored to 3, 4 or 5. The adding of 0.5 before the floor rounds to the
	 * nearest value. Whatever the count, at most a chair pair plus one more chair get filled.
	 */
	private void populateCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen()) return;
		if (!cafe.isGoodWeather()) return;
		
		float expectedDensity = cafe.findCurrentExpectedDensity();
		float expectedCount = cafe.getChairCount() * expectedDensity;
		expectedCount = RandomUtils.randomFloatBetween(expectedCount - 0.75f, expectedCount + 0.75f) + 0.5f;
		expectedCount = (int) Math.floor(Math.min(cafe.getChairCount(), Math.max(0, expectedCount)));
		if (expectedCount >= 2) {
			CafeChairLocation[] pair = cafe.getChairPair();
			spawnManInChair(pair[0]);
			spawnManInChair(pair[1]);
			expectedCount -= 2;
		}
		
		if (expectedCount == 0) return;
		spawnManInChair(cafe.randomiseChair(true));
	}

	/**
	 * Chair men are always type 6, with requireSit set and height randomising off before randomise
	 * runs.
	 */
	private Man randomiseChairMan() {
		Man man = myFactory.createForType(6);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}

	/**
	 * Uniform pick, since floor(size * random) stays in 0..size-1; entranceLocations must not be
	 * empty.
	 */
	private GateLocation randomiseEntranceLocation() {
		GateLocation entrance = myHost.entranceLocations.get((int)(myHost.entranceLocations.size() * Math.random()));
		return entrance;
	}

	/**
	 * The && binds tighter than ||, so there is a 20% roll when forecast flag 3 is set and a 10%
	 * roll when garlands are visible. The second roll is tried only if the first condition fails
	 * or loses its roll. Returns null when neither succeeds.
	 */
	private Man rollBear() {
		LandscapeContext context = myHost.getContext();
		if (context.getMomentDay().hasForecastFlag(3) && Math.random() < 0.2 || context.precipitation.isGarlandsVisible() && Math.random() < 0.1) { // return the bear
			Man man = myFactory.createForType(5);
			man.randomise();
			return man; //return the occasional bear
		}
		return null;
	}

	/**
	 * Both school windows give the same 50% chance of a type 4 man; the result is null outside
	 * them or on a failed roll.
	 */
	private Man rollSchoolMate() {
		if (isGoToSchoolTime()) {
			if (Math.random() < 0.5) {
				Man man = myFactory.createForType(4);
				man.randomise();
				return man;
			}
		}
		else if (isGoFromSchoolTime()) {
			if (Math.random() < 0.5) {
				Man man = myFactory.createForType(4);
				man.randomise();
				return man;
			}
		}
		return null;
	}
	
	/**
	 * Interval = stay / density / chairs. For example, density 0.5, a stay of 60 and 6 chairs give
	 * 2 * 60 / 6 = 20 ticker units. A zero density makes the float interval infinite, so the cafe
	 * branch never becomes due.
	 */
	private void scheduleEnterToCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null) return;
		float density = cafe.findCurrentExpectedDensity();
		float baseInterval = 1 / density * cafe.stayRange.randomValue();
		float interval = baseInterval / (float)cafe.getChairCount();
		myCafeEntranceTime = myTicker.getTime() + interval;
	}

	/**
	 * Runs at start, on each moment change and after each timed spawn, always refreshing both the
	 * life and the target before scheduling.
	 */
	private void scheduleSpawn() {
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}
	
	/**
	 * The controller is created the first time garlands become visible and is kept afterwards,
	 * only toggled on and off.
	 */
	private void updateMorozClausControllerEnabled() {
		boolean enabled = myHost.getContext().precipitation.isGarlandsVisible();
		if (enabled && myMorozClausController == null) myMorozClausController = new MorozClausController(this);
		if (myMorozClausController != null) myMorozClausController.setEnabled(enabled);
	}
	
	/**
	 * Every man added here must later go through afterRemoved so the count stays right.
	 */
	public void afterAdded(Man man) {
		myMen.add(man);
		onCountChange();
	}

	public void afterRemoved(Man man) {
		int i = myMen.indexOf(man);
		if (i == -1) Log.error("Man.dispose(), man not found in WelriVex.men");
		myMen.remove(i);
		onCountChange();
	}
	
	/**
	 * Attaches onManExit so the man is disposed when he leaves; placing him is left to the caller.
	 */
	public Man createRandomMan() {
		Man man = myFactory.createAnyone();
		man.randomise();
		man.onExit.add(onManExit);
		return man;
	}
	/**
	 * Detaches what start attached, then disposes and nulls the factory, spawn controller and
	 * MorozClausController; getFactory and getSpawnController return null afterwards.
	 */
	public void dispose() {
		if (myRouter == null) return;
		
		LandscapeContext context = myHost.getContext();
		context.onChange.remove(onLandscapeContextChange);
		context.precipitation.garlandsVisibleEvent.remove(onGarlandsVisibleChange);
		
		myFactory.dispose();
		myFactory = null;
		
		mySpawnController.onSpawn.removeListener(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;

		if(myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
	}
	
	/**
	 * With -1, during kids hours it tries a school mate first, then a surprise man, and otherwise
	 * falls back to type 1 in kids hours or type 3 outside them. At 22:00 only the surprise roll
	 * happens before type 3 is used. Explicit types go straight to the factory, and type 6 also
	 * gets requireSit and a fixed height.
	 */
	protected Man doRandomiseMan(int manType) {
		boolean kids = isKidsCondition();
		Man man = null;
		if (manType == -1) {
			if (kids) man = rollSchoolMate();
			if (man == null) man = rollSurpriseMan();
			manType = kids ? 1 : 3;
		}
		if (man == null) {
			man = myFactory.createForType(manType);
			if (manType == 6) {
				man.requireSit = true;
				man.randomHeight = false;
			}
			man.randomise();
		}
		return man;
	}

	/**
	 * The wait-area chance is 0.2 per area, so 3 areas give 60% and 5 or more always win. Type 6
	 * men then try a street bench with the same scaling, accepted only when they start at a bench
	 * location on a different bench. After that one roll chooses a street end below pAvenue, an
	 * avenue entrance below pAnywhere, or else a gate.
	 */
	protected StreetLocation doRandomiseRouteFinish(Man man, StreetLocation start, boolean isSchool) {
		ArrayList<WaitArea> waitAreas = myHost.waitAreas;
		if (Math.random() < waitAreas.size() * 0.2) {
			WaitArea area = waitAreas.get(RandomUtils.randomIntBetween(0, waitAreas.size() - 1));
			return area.randomizeEntranceLocation();
		}

		Boolean isBenchMan = ClassicManFactory.isOfType(man, 6);
		if (isBenchMan) {
			ArrayList<StreetBenchPart> streetBenches = myHost.streetBenches;
			if (Math.random() < streetBenches.size() * 0.2) {
				StreetBenchPart part =  streetBenches.get(RandomUtils.randomIntBetween(0, streetBenches.size() - 1));
				BenchLocation location = part.randomizeEntranceLocation(man);
				if (location != null && start instanceof BenchLocation) {
					if (((BenchLocation)start).seat.bench != location.seat.bench) return location;
				}
			}
		}


		float pAvenue = 0.5f;
		float pAnywhere = 0.75f;
		// The defaults split 50% street, 25% avenue and 25% gate. School trips or a host without
		// gates use 70% street and 30% avenue, with no gate.
		if (isSchool || !myHost.haveGates()) {
			pAvenue = 0.7f;
			pAnywhere = 1;
		}

		// Collapsing the street band to pAnywhere leaves no room for avenue finishes.
		if (!myHost.avenueEntranceEnabled || man.profileProjection) pAvenue = pAnywhere;

		float p = (float)Math.random();
		StreetLocation finish = null;
		if (p < pAvenue) {
			List<Integer> roads = myHost.manStreetIndices;
			int index = roads.get((int)(Math.random()*myHost.manStreetIndices.size()));
			Street road = (Street)myHost.roads.get(index);
			int anchor = Math.random() < 0.5 ? 1 : 2;
			// When the street is the one the man starts on, the anchor is flipped if it matches
			// his start anchor, so he heads for the other end.
			if (start != null && start.road == road) {
				if (start.anchor == anchor) anchor = start.anchor == 1 ? 2 : 1;
			}
			finish = randomiseStreetEntrance(road, anchor);
		}
		else if (p < pAnywhere) {
			int i = (int)(Math.random()*myHost.avenues.size());
			Avenue road = myHost.avenues.get(i);
			// Steps to the next avenue so the finish differs from the start road; with a single
			// avenue the modulo lands on the same one.
			if (start != null && start.road == road) {
				i = (i + 1) % myHost.avenues.size();
				road = myHost.avenues.get(i);
			}
			finish = randomiseAvenueEntrance(road);
		}
		else if (p < 1) {
			GateLocation gate = (start instanceof GateLocation) ? (GateLocation)start : null;
			finish = myHost.randomiseGate(gate);
		}
		return finish;
	}
	
	/**
	 * Checks run in order: a due cafe visit, then a 10% car ride when cars, a cars controller and
	 * gates all exist, then an ordinary walker. populate passes false, so it only makes walkers.
	 */
	protected void doSpawn(boolean useCar) {
		if (useCar && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getTime() ) {
			enterToCafe();
			scheduleEnterToCafe();
			return;
		}
		if (useCar && Math.random() < 0.1 && WelriVex.SPAWN_CARS && myHost.getCarsController() != null && myHost.haveGates()) {
			spawnManWithCarRide();
			return;
		}
		
		Man man = doRandomiseMan(-1);
		man.onExit.add(onManExit);
		int manType = man.type;
		boolean isSchool = false;
		boolean isEntrance = false;
		// Morning type 4 men are marked as school trips, so their finish can't be a gate.
		// Afternoon ones are marked as entrance men, which blocks the gate appearance below.
		if (manType == 4) {
			if (isGoToSchoolTime()) {
				isSchool = true;
			}
			else if (isGoFromSchoolTime()) {
				isEntrance = true;
			}
		}

		// 25% chance to appear at a random entrance gate; a busy gate falls back to a road start.
		if (useCar && !isEntrance) {
			if (Math.random() < 0.25) {
				GateLocation location = randomiseEntranceLocation();
				if (!location.isBusy()) {
					location.spawn(man);
					return;
				}
			}
		}

		// Timed spawns begin at road entrances, while populate spawns are dropped anywhere along a
		// road.
		StreetLocation start = useCar ? randomiseRoadEntrance(man) : randomiseRoadSpawnLocation(man);
		StreetLocation finish = randomiseRouteFinish(man, start, isSchool);
		ArrayList<StreetLocation> route = myRouter.buildRoute(start, finish);
		man.runScript(new ManRouteScript(man, route));
	}
	
	public ClassicManFactory getFactory() {
		return myFactory;
	}

	public MorozClausController getMorozClausController() {
		return myMorozClausController;
	}
	
	public ManStreetRouter getRouter() {
		return myRouter;
	}
	
	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}
	
	public WelriVex getWelriVex() {
		return myHost;
	}

	/**
	 * True from hour 7 to 21 inclusive unless the temperature is below -30; a NaN temperature is
	 * ignored.
	 */
	protected final boolean isKidsCondition() {
		LandscapeContext context = myHost.getContext();
		float localTime = context.getMoment().getLocalRealHour();
		float temperature = context.getWeather().temperature.getValue();
		return !(localTime < 7 || localTime > 21 || (!Float.isNaN(temperature) && temperature < -30));
	}
	
	public void populate() {
		populate(-1);
	}
	
	/**
	 * -1 means use findExpectedCount. Benches, cafe and wait areas are seeded first, then the
	 * count is reduced by myMen.size(), and a result of zero or less spawns no walkers.
	 */
	public void populate(int expectedCount) {
		if(!WelriVex.SPAWN_MEN) return;
		if(!myHost.getContext().getWeather().visibility.isReady()) return;

		populateBenches();
		populateCafe();
		populateWaitAreas();
		if (expectedCount == -1) expectedCount = findExpectedCount();
		expectedCount -= myMen.size();

		for (int i = 0; i < expectedCount; i++) {
			spawn(false);
		}
		
	}
	
	/**
	 * Each seat of a bench in good condition is tried on its own, with chance
	 * seatPopulateMaxChance * density; 0.6 * 0.5 gives 30% per seat.
	 */
	public void populateBenches () {
		float density = densityController.findCurrentDensity();
		ArrayList<BenchPart> benches = getWelriVex().benches;
		int benchCount = benches.size();
		for (int i = 0; i < benchCount; i++) {
			BenchPart part = benches.get(i);
			if (!part.isGoodCondition()) continue;
			
			int count = part.getSeatCount();
			for (int j = 0; j < count; j++) {
				if (Math.random() > part.seatPopulateMaxChance * density) continue;
				if (!part.haveVacantSeat()) continue;

				Man man = doRandomiseMan(6);
				man.onExit.add(onManExit);
				BenchSeat seat = part.reserveSeatForIndex(man, j);
				// A null seat is reported and skipped, and the loop moves to the next seat.
				if (seat == null) {
					ErrorReporter.report(new IllegalStateException("seat not found"));
					continue;
				}

				ManBenchScript script = new ManBenchScript(part, seat);
				script.startSitting = true;
				man.runScript(script);
			}
		}
	}

	public void populateWaitAreas() {
		for (WaitArea area: myHost.waitAreas) {

			float density = densityController.findCurrentDensity();

			// int(1 + s - r) with r in [0,1) rounds s = maxSaturation * density up or down at
			// random, averaging s. For example, s = 1.5 gives 2 or 1 men, each half the time.
			double pp = 1 + area.maxSaturation * density;
			int count = (int)(pp - Math.random());
			for (int i = 0; i < count; i++) {

				WaitAreaLocation location = area.randomizeSpawnLocation();
				Man man = doRandomiseMan(-1);
				man.onExit.add(onManExit);
				man.selectStreetLocation(location);
				man.runScript(new ManWaitAreaScript(area, man));
			}
		}
	}
	
	/**
	 * Creates the given type and randomises it, without the type 6 flags that doRandomiseMan sets.
	 */
	public Man randomise(int manType) {
		Man man = myFactory.createForType(manType);
		boolean debug = DebugFlags.enabled;
		man.randomise();
		return man;
	}
	
	public StreetLocation randomiseAvenueEntrance() {
		return randomiseAvenueEntrance(null);
	}
	/**
	 * Returns null when avenue entrances are disabled. Otherwise the entrance is always anchor 2
	 * at z2 with direction 3, and x comes from the road at that z.
	 */
	public StreetLocation randomiseAvenueEntrance(Avenue road) {
		if (!myHost.avenueEntranceEnabled) return null;
		if (road == null) road = myHost.avenues.get((int)(Math.random() * myHost.avenues.size()));
		StreetLocation entrance = new StreetLocation();
		entrance.road = road;
		entrance.anchor = 2;
		entrance.direction = 3;
		entrance.z = road.z2;
		entrance.x = road.getXForZ(entrance.z, entrance.direction);
		return entrance;
	}
	
	public StreetLocation randomiseAvenueLocation(Avenue road) {
		return randomiseAvenueLocation(road, 0);
	}
	/**
	 * z is uniform between z2 and z1; if it falls on a street it moves just outside it, to z1 + 1
	 * or z2 - 1. A direction of 0 leaves direction and x unset.
	 */
	public StreetLocation randomiseAvenueLocation(Avenue road, int direction) {
		if (road == null) {
			road = myHost.avenues.get((int)(Math.random() * myHost.avenues.size()));
		}
		StreetLocation result = new StreetLocation();
		result.road = road;
		float p = (float)Math.random();
		result.z = road.z2 + p * (road.z1 - road.z2);
		Road street = myHost.findStreetForZ(result.z);
		if (street != null) result.z = Math.random() < 0.5 ? street.z1 + 1 : street.z2 - 1;
		if (direction != 0) {
			result.direction = direction;
			result.x = road.getXForZ(result.z, result.direction);
		}
		return result;
	}

	/**
	 * profileProjection men always start at a random street location. Others start at a street
	 * entrance 70% of the time when avenue entrances are enabled, and always otherwise; a null
	 * avenue entrance falls back to a street.
	 */
	public StreetLocation randomiseRoadEntrance(Man man) {
		if (man.profileProjection) {
			return randomiseStreetLocation(null);
		}
		float pAvenue = !myHost.avenueEntranceEnabled ? 1 : 0.7f;
		float pAnywhere = 1;
		float p = (float)(Math.random());
		StreetLocation result = null;
		if (p < pAvenue) {
			result = randomiseStreetEntrance();
		}
		else if (p < pAnywhere) {
			result = randomiseAvenueEntrance();
			if (result == null) result = randomiseStreetEntrance();
		}
		return result;
	}

	/**
	 * Half of spawns start on a street and half on an avenue, and all start on a street when there
	 * are no avenues.
	 */
	public StreetLocation randomiseRoadSpawnLocation(Man man) {
		if (man.profileProjection) {
			return randomiseStreetLocation(null);
		}
		float p = (float)Math.random();

		StreetLocation result = null;
		if (p < 0.5 || man.profileProjection || myHost.avenues.size() == 0) {
			result = randomiseStreetLocation(null);
		}
		else if (p < 1) {
			result = randomiseAvenueLocation(null);
		}
		return result;
	}

	public ArrayList<StreetLocation> randomiseRoute(StreetLocation start, StreetLocation finish) {
		return myRouter.buildRoute(start, finish);
	}
	
	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}
	/**
	 * profileProjection men must start on a Street, or this throws; their finish is the other end
	 * of that street. Anchor 1 becomes 2, any other value becomes 1, and -1 picks at random.
	 */
	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start, boolean isSchool) {
		if (man.profileProjection) {
			if (!(start.road instanceof Street)) throw new RuntimeException("start.road is not Street for profileProjection");
			int anchor = start.anchor;
			anchor = anchor == -1 ? (Math.random() < 0.5 ? 1 : 2) : (anchor != 1 ? 1 : 2);
			if (!(start.road instanceof Street)) Log.error("road is not Street");
			StreetLocation finish = randomiseStreetEntrance((Street)(start.road), anchor);
			return finish;
		}
		return doRandomiseRouteFinish(man, start, isSchool);
	}

	/**
	 * The chosen value from manStreetIndices is used as the index into the host's streets.
	 */
	public Street randomiseStreet() {
		List<Integer> roads = myHost.manStreetIndices;
		int index = roads.get((int)(Math.random()*myHost.manStreetIndices.size()));
		return myHost.streets.get(index);
	}

	public StreetLocation randomiseStreetEntrance() {
		return randomiseStreetEntrance(null);
	}

	public StreetLocation randomiseStreetEntrance(Street road) {
		return randomiseStreetEntrance(road, -1);
	}

	/**
	 * Anchor 1 starts at x1 with direction 2; any other anchor starts at x2 with direction 1. z is
	 * uniform between z2 and z1.
	 */
	public StreetLocation randomiseStreetEntrance(Street road, int anchor) {
		if (road == null) {
			road = randomiseStreet();
		}
		StreetLocation entrance = new StreetLocation();
		entrance.road = road;
		if (anchor == -1) {
			anchor = Math.random() < 0.5 ? 1 : 2;
		}
		entrance.anchor = anchor;
		if (entrance.anchor == 1) {
			entrance.x = road.x1;
			entrance.direction = 2;
		}
		else {
			entrance.x = road.x2;
			entrance.direction = 1;
		}
		float p = (float)(Math.random());
		entrance.z = road.z2 + (1 - p) * (road.z1 - road.z2);
		return entrance;
	}

	/**
	 * x and z come from the street's own randomisers, and the direction is 1 or 2 with even odds.
	 */
	public StreetLocation randomiseStreetLocation(Street road) {
		if (road == null) road = randomiseStreet();
		StreetLocation result = new StreetLocation();
		result.road = road;
		result.x = road.randomiseX();
		result.z = road.randomiseZ();
		result.direction = Math.random() < 0.5 ? 1 : 2;
		return result;
	}

	protected final Man rollSurpriseMan() {
		return rollBear();
	}

	public void spawn(boolean useCar) {
		doSpawn(useCar);
	}

	/**
	 * The man is placed straight into the chair, with no route script.
	 */
	public void spawnManInChair(CafeChairLocation chair) {
		Man man = randomiseChairMan();
		man.selectStreetLocation(chair);
	}
	
	/**
	 * A random gate is chosen, and only a StreetDoorLocation gets a ride; any other gate spawns
	 * nobody this time. The ride script runs on the sun ticker.
	 */
	public void spawnManWithCarRide() {
		Man man = randomise(1);
		ArrayList<GateLocation> gates = myHost.gateLocations;
		StreetLocation exitGate = gates.get((int)(gates.size() * Math.random()));
		if (!(exitGate instanceof StreetDoorLocation)) return;
		StreetDoorLocation door = (StreetDoorLocation) exitGate;

		int direction = Math.random() < 0.5 ? 1 : 2;
		Script script = new CarRideToDoorScript(man, door, direction);
		script.setPlay(true);
		script.setTicker(myHost.getContext().sun);
		script.start();
	}

	
	/**
	 * onSpawn is attached before the first schedule so the timed spawns reach it. Seeding happens
	 * first, then the spawn and cafe timers are set, and only then are the landscape listeners
	 * attached.
	 */
	public void start() {
		mySpawnController.onSpawn.add(onSpawn);
		populate();
		scheduleSpawn();
		scheduleEnterToCafe();
		updateMorozClausControllerEnabled();
		LandscapeContext context = myHost.getContext();
		context.onChange.add(onLandscapeContextChange);
		context.precipitation.garlandsVisibleEvent.add(onGarlandsVisibleChange);
	}

}
