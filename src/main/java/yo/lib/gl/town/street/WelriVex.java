/*
 * Holds the street scene of one landscape part: the road map, its locations, benches, wait areas,
 * an optional cafe and the live actors. initMap scales the roads to the view and links
 * intersections to their street and avenue. doAfterAttach builds and starts the unit controllers,
 * gated by the SPAWN flags and only once an armature factory collection is set. doDetach clears
 * the actors and disposes the controllers, and doDispose releases locations, the cafe and the
 * factories. addActor and removeActor keep myActors and the container's children in step and tell
 * the men and cars controllers. A disposed actor removes itself through onActorDisposed.
 */
package yo.lib.gl.town.street;

import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.actor.ActorZOrder;
import rs.lib.gl.dragonBones.ArmatureFactoryCollection;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.SpriteTree;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.ParticleManager;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class WelriVex extends LandscapePart {
	
	public static boolean SPAWN_ALL = true;
	/**
	 * These copy SPAWN_ALL once, when the class is initialised; later changes to SPAWN_ALL reach
	 * them only through the debug reset in the constructor.
	 */
	public static boolean SPAWN_CARS = SPAWN_ALL;
	public static boolean SPAWN_CREATURES = SPAWN_ALL;
	public static boolean SPAWN_MEN = SPAWN_ALL;
	
	protected ArmatureFactoryCollection armatureFactoryCollection;

	protected SpriteTree actorsSpriteTree;

	protected CarsController myCarsController;
	public List<Road> roads;
	public List<Intersection> intersections;
	public List<Integer> manStreetIndices;
	public List<Integer> carStreetIndices;
	/**
	 * Registered on every added actor, so disposing an actor outside clear() still unlinks it from
	 * the container and the controllers.
	 */
	EventListener onActorDisposed = (e) -> {
		removeActor((LandscapeActor)(((ActorEvent)e).actor));
	};
	public ArrayList<Street> streets = new ArrayList<Street>();
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();
	private HashMap<String, StreetLocation> myIdToLocationMap = new HashMap<String, StreetLocation>();
	public ArrayList<GateLocation> entranceLocations = new ArrayList<GateLocation>();
	public ArrayList<GateLocation> gateLocations = new ArrayList<GateLocation>();
	public ArrayList<BenchPart> benches = new ArrayList<BenchPart>();
	public ArrayList<StreetBenchPart> streetBenches = new ArrayList<StreetBenchPart>();
	public ArrayList<WaitArea> waitAreas = new ArrayList<WaitArea>();
	
	/**
	 * Street life world can have at most single cafe instance.
	 */
	private Cafe myCafe = null;
	
	/**
	 * Replaced from the environment's current traffic side on attach and on every landscape
	 * context change.
	 */
	public int countryTrafficSide = 2;
	public boolean avenueEntranceEnabled = false;
	public float identityVolumeZ = Float.NaN;
	
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	/**
	 * True only inside doDetach; it makes addActor throw so nothing is added while actors are
	 * being torn down.
	 */
	private boolean myIsDetaching = false;
	
	private MenController myMenController;
	private CatsController myCatsController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private MotorbikesController myMotorbikesController;
	private CarriagesController myCarriagesController;
	private GhostsController myGhostsController;
	private ParticleManager myParticleManager;
	private CreatureContext myCreatureContext;
	
	public WelriVex(String landscapeId) {
		super(landscapeId);
		myCreatureContext = new CreatureContext();
		myCreatureContext.welriVex = this;
		if (DebugFlags.isDebug) {
			// In debug builds each new instance resets the per-kind flags to SPAWN_ALL,
			// overwriting any value set earlier.
			SPAWN_CARS = SPAWN_CREATURES = SPAWN_MEN = SPAWN_ALL;
		}
	}

	private void reflectLocationInfo() {
		countryTrafficSide = getContext().getEnvironmentModel().getCurrentInfo().getTrafficSide();
	}

	public void addActor(LandscapeActor actor) {
		if (myIsDetaching) {
			throw new RuntimeException("addActor() called while detaching");
		}
		if (myActors.indexOf(actor) != -1) {
			throw new RuntimeException("WelriVex.addActor(), actor is already added, skipped");
		}

		myActors.add(actor);
		getContainer().addChild(actor);

		// Adding a Man needs the men controller that doAfterAttach creates.
		if (actor instanceof Man) {
			myMenController.afterAdded((Man)actor);
		}
		else if (actor instanceof Car) {
			myCarsController.afterAdded((Car)actor);
		}

		// Lets the actor's own disposal trigger removeActor.
		actor.onDisposed.add(onActorDisposed);
	}

	public void addBench(BenchPart bench) {
		if (bench instanceof StreetBenchPart) {
			streetBenches.add((StreetBenchPart)bench);
		}
		benches.add(bench);
	}

	public void addEntranceLocation(GateLocation location) {
		entranceLocations.add(location); 
		addLocation(location);
	}

	public void addGateLocation(GateLocation location) {
		gateLocations.add(location); 
		addLocation(location);
	}

	public void addLocation(StreetLocation location) {
		// A location with an id already present replaces the earlier entry.
		myIdToLocationMap.put(location.id, location);
	}

	public void clear() {
		// Always removes the current last actor. removeActor must shrink the list by exactly one,
		// which is checked. Because removeActor unregisters onActorDisposed first, the dispose()
		// that follows does not call removeActor a second time.
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = myActors.get(myActors.size() - 1);			
			if (actor.isDisposed())
				Log2.warning("actor is disposed, actor=" + actor);
			int c = myActors.size();
			removeActor(actor);
			if (c - 1 != myActors.size())
				throw new RuntimeException("unexpected actors count on dispose");
			actor.dispose();
		}

		myActors.clear();
	}

	public void debugSetActorsSpriteTree(SpriteTree spriteTree) {
		actorsSpriteTree = spriteTree;
	}

	/**
	 * With no door given, a random gate is used and the spawn is dropped if that gate is busy.
	 * With no street location given, the destination is a second random gate other than the door
	 * where possible.
	 */
	protected void debugSpawnDoorMan(GateLocation doorLocation, StreetLocation streetLocation) {
		Man man = getMenController().randomise(1);
		man.setSpeed(getVectorScale() * 0.1f);

		GateLocation gateLocation = doorLocation;
		if (gateLocation == null) {
			gateLocation = randomiseGate();
			if (gateLocation.isBusy()) {
				Log2.warning("the door is busy");
				return;
			}
		}

		StreetLocation location = streetLocation == null ? randomiseGate(gateLocation) : streetLocation;
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(gateLocation, location);
		man.runScript(new ManRouteScript(man, route));
	}

	@Override
	protected void doAfterAttach() {
		// Orders the container's children by pseudo-Z before anything else is set up.
		ActorZOrder.sortByPseudoZ(getContainer());

		LandscapeView view = this.getView();
		myParticleManager = new ParticleManager(view);
		reflectLocationInfo();

		// Without factories no controller is created, but the particle manager and traffic side
		// are already set.
		if (armatureFactoryCollection == null) {
			return;
		}
		myMenController = doCreateMenController();
		if(SPAWN_MEN) myMenController.start();
		myCarsController = doCreateCarsController();
		// The base doCreateCarsController returns null, so cars appear only when a subclass
		// supplies a controller.
		if(SPAWN_CARS && myCarsController != null) myCarsController.start();		
		if(SPAWN_CREATURES){
			myCatsController = new CatsController(this);
			myCatsController.start();
			myDogWalkersController = new DogWalkersController(this);
			myDogWalkersController.start();
			myBikesController = new BikesController(this);
			myBikesController.start();
			myMotorbikesController = doCreateMotorbikesController();
			if (myMotorbikesController != null) myMotorbikesController.start();
			myCarriagesController = new CarriagesController(this);
			myCarriagesController.start();
			// The base implementation reports an error and returns null, so subclasses are
			// expected to override it.
			myGhostsController = doCreateGhostsController();
			if (myGhostsController != null) myGhostsController.start();
		}
		if(myCafe != null){
			myCafe.attach();
		}
	}

	protected CarsController doCreateCarsController() {
		return null;
	}

	protected GhostsController doCreateGhostsController(){
		ErrorReporter.report(new IllegalStateException("doCreateGhostsController() not implemented"));
		return null;
	}

	protected MenController doCreateMenController() {
		return new MenController(this);
	}

	protected MotorbikesController doCreateMotorbikesController() {
		return new MotorbikesController(this);
	}

	@Override
	protected void doDetach() {
		// clear() runs first, while the controllers still exist, because removeActor notifies the
		// men and cars controllers.
		myIsDetaching = true;
		clear();
		if (myCafe != null) {
			myCafe.detach();
		}
		// All controller and particle-manager teardown sits inside this check, so it runs only if
		// doAfterAttach got far enough to create the men controller.
		if (myMenController != null) {
			myMenController.dispose();
			myMenController = null;
			if (myCarsController != null) {
				myCarsController.dispose();
				myCarsController = null;
			}
			if (myCatsController != null) {
				myCatsController.dispose();
				myCatsController = null;
			}
			if (myDogWalkersController != null) {
				myDogWalkersController.dispose();
				myDogWalkersController = null;
			}
			if (myBikesController != null) {
				myBikesController.dispose();
				myBikesController = null;
			}
			if (myMotorbikesController != null) {
				myMotorbikesController.dispose();
				myMotorbikesController = null;
			}
			if (myCarriagesController != null) {
				myCarriagesController.dispose();
				myCarriagesController = null;
			}
			if (myGhostsController != null) {
				myGhostsController.dispose();
				myGhostsController = null;
			}
			if (myParticleManager != null) {
				myParticleManager.dispose();
				myParticleManager = null;
			}
		}
		myIsDetaching = false;
	}

	@Override
	protected void doDispose() {
		myIdToLocationMap.clear();
		gateLocations.clear();
		for (WaitArea waitArea : waitAreas) {
			waitArea.dispose();
		}
		if(myCafe != null){
			myCafe.dispose();
			myCafe = null;
		}
		if(armatureFactoryCollection != null){
			armatureFactoryCollection.dispose();
			armatureFactoryCollection = null;
		}
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {

        reflectLocationInfo();
    }

	/**
	 * Coordinates are compared after initMap's scaling; z1 is the upper bound and z2 the lower.
	 * Example: a street with z1 500 and z2 300 matches z 400 and z 300 but not 501. The first
	 * matching street in roads order wins, and null means no street covers z. Requires initMap to
	 * have set roads.
	 */
	public Street findStreetForZ(float z) {

        int n = roads.size();

        for (int i = 0; i < n; i++) {

            Road road = roads.get(i);
            if (!(road instanceof Street)) {
                continue;
            }
            Street street = (Street) road;
            if (z <= street.z1 && z >= street.z2) {

                return street;
            }
        }

        return null;
    }

	public SpriteTree getActorsSpriteTree() {
		return actorsSpriteTree;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return armatureFactoryCollection;
	}

	public BikesController getBikesController() {
		return myBikesController;
	}

	public Cafe getCafe(){
		return myCafe;
	}

	public CarriagesController getCarriagesController() {
		return myCarriagesController;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public CatsController getCatController(){
		return myCatsController;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public DogWalkersController getDogWalkersController(){
		return myDogWalkersController;
	}
	
	public StreetLocation getLocation(String locationId) {
		return myIdToLocationMap.get(locationId);
	}
	
	public MenController getMenController() {
		return myMenController;
	}
	
	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}
	
	public ParticleManager getParticleManager() {
		return myParticleManager;
	}
	
	public boolean haveActor(Man actor) {
		return myActors.indexOf(actor) != -1;
	}

	public boolean haveBench(BenchPart bench) {
		return benches.contains(bench);
	}

	public boolean haveGates() {
		return gateLocations.size() != 0; 
	}

	/**
	 * Street and avenue ids and intersection indices refer to positions in the streets and avenues
	 * lists, not in the roads array.
	 */
	protected void initMap(Road[] roads, Intersection[] intersections) {
		// shortcuts to all roads
		this.roads = Arrays.asList(roads);
		this.intersections = Arrays.asList(intersections);

		float vectorScale = getVectorScale();

		manStreetIndices = new ArrayList<Integer>();
		carStreetIndices = new ArrayList<Integer>();

		int n = roads.length;

		// manStreetIndices and carStreetIndices store positions in the roads array, so a street
		// list index and a roads index can differ when avenues come first.
		for (int i = 0; i < n; i++) {
			Road road = roads[i];
			road.init(this);

			if (road instanceof Street) {
				Street street = (Street)road;
				if (street instanceof CarStreet) {
					carStreetIndices.add(i);
				} else {
					manStreetIndices.add(i);
				}
				streets.add(street);
				// Example: the third street added gets the id "street-2".
				road.id = "street-" + (streets.size() - 1);

				// Scaled in place. With vector scale 2, an x1 of 10 becomes 20.
				street.x1 *= vectorScale;
				street.x2 *= vectorScale;
				street.z1 *= vectorScale;
				street.z2 *= vectorScale;

				// fix lane positions for car streets
				if (street instanceof CarStreet) {
					// Lanes get the same scaling on z only, and each lane is linked back to its
					// street.
					int m = ((CarStreet)road).lanes.length;
					for (int j = 0; j < m; j++) {
						StreetLane lane = ((CarStreet)road).lanes[j];
						lane.street = street;
						lane.z1 *= vectorScale;
						lane.z2 *= vectorScale;
					}
				}
			} else if (road instanceof Avenue) {
				Avenue avenue = (Avenue)road;
				avenues.add(avenue);
				road.id = "avenue-" + (avenues.size() - 1);

				avenue.x1 *= vectorScale;
				avenue.x2 *= vectorScale;
				avenue.z1 *= vectorScale;
				avenue.z2 *= vectorScale;
				
				avenue.width1 *= vectorScale;
				avenue.width2 *= vectorScale;

			}

		}

		// Each intersection is linked both ways, so street, avenue and intersection can reach each
		// other.
		for (Intersection intersection : intersections) {
			Street street = streets.get(intersection.streetIndex);
			Avenue avenue = avenues.get(intersection.avenueIndex);

			street.intersections.add(intersection);
			avenue.intersections.add(intersection);
			intersection.street = street;
			intersection.avenue = avenue;
		}

	}
	
	public boolean isChild(LandscapeActor actor) {
		// An actor must be in the container exactly when it is in myActors; a mismatch throws
		// rather than being corrected.
		boolean hasParent = actor.parent == getContainer();
		boolean known = myActors.indexOf(actor) != -1;
		if (hasParent != known) {
			throw new RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + getContainer() + ", disposed=" + actor.isDisposed());
		}
		return hasParent;
	}

	public GateLocation randomiseGate() {
		return randomiseGate(null);
	}

	public GateLocation randomiseGate(StreetLocation excludeLocation) {
		// Math.random() is below 1, so the index stays within 0 to size-1; an empty list makes
		// get() throw. Example: with 3 gates, drawing the excluded gate at index 2 moves to index
		// 0. With a single gate the excluded gate is still returned.
		int index = (int) (gateLocations.size() * Math.random());
		GateLocation location = gateLocations.get(index);
		// take the next gate when the excluded one was drawn
		if (location == excludeLocation) {
			index = (index + 1) % gateLocations.size();
		}
		return gateLocations.get(index);
	}

	public void removeActor(LandscapeActor actor) {
		// Tolerates an actor that is no longer in the container or the list, logging only the
		// second case.
		if (getContainer() == actor.parent) {
			getContainer().removeChild(actor);
		}
		actor.onDisposed.remove(onActorDisposed);
		int index = myActors.indexOf(actor);
		if (index != -1) {
			myActors.remove(index);
		}
		else {
			Log2.warning("actor not found in myActors, name=" + actor.name);
		}
		// Notifies the controllers even if the actor was not found in myActors.
		if (actor instanceof Man) {
			myMenController.afterRemoved((Man)actor);
		}
		else if (actor instanceof Car) {
			myCarsController.afterRemoved((Car)actor);
		}
	}

	public void removeBench(BenchPart bench) {
		if (bench instanceof StreetBenchPart) {
			streetBenches.remove((StreetBenchPart)bench);
		}
		benches.remove(bench);
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCollection collection) {
		armatureFactoryCollection = collection;
	}
	
	public void setCafe(Cafe cafe){
		myCafe = cafe;
	}
	
}
