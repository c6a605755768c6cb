/*
 * Builds one town scene on top of WelriVex: a fixed road layout and intersection grid, a cars
 * controller fed by RandomCarFactory, fixed ghost points, a cafe, and door locations tied to the
 * TownLandscape houses. The overridden hooks share the preload task. doCreatePreloadTask creates
 * it, and doStart takes its sprite tree and armature factory collection and then drops it. doStart
 * then hands the layout to initMap and wires up the locations. doDispose cancels a task that is
 * still held. The special events q, w and e spawn a walking man, bikes or a bus.
 */
package app.town;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device2.Assertions;

import app.landscape.content.TownLandscape;

import app.config2.Log2;

import rs.lib.task2.Task2;

import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.cafe.CafeTable;
import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.GhostsController;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.street.StreetLocation;

public class TownWelriVex extends WelriVex {
    /**
     * Road layout handed to initMap in doStart. Two car streets and a street span 0 to 1200, three
     * more span 260 to 1160, and four avenues end on the 805 line at one side and on 940 or 1150
     * at the other.
     */
    private Road[] layoutRoads = {
        new CarStreet(0f, 1200f, 786f, 763f,
            new StreetLane[] {
                new StreetLane(1, 786f, 786f),
                new StreetLane(2, 763f, 763f)}),
        new Street(0f, 1200f, 805f),
        new Street(260f, 1160f, 940f),
        new CarStreet(260f, 1160f, 945f, 945f,
            new StreetLane[] {
                new StreetLane(2, 945f)
            }),
        new CarStreet(260f, 1160f, 1130f, 1130f,
            new StreetLane[] {
                new StreetLane(1, 1130f)
            }),
        new Street(260f, 1160f, 1150f),
        new Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
        new Avenue(510f, 500f, 60f, 50f, 940f, 805f),
        new Avenue(570f, 570f, 50f, 40f, 940f, 805f),
        new Avenue(847f, 862f, 40f, 58f, 1150f, 805f),
    };
    /**
     * 22 intersections indexed by two values. Second values 0 and 3 pair with first values 0 to 5,
     * and second values 1 and 2 pair with first values 0 to 4.
     */
    private final Intersection[] intersections = {
        new Intersection(0, 0), new Intersection(1, 0), new Intersection(2, 0),
        new Intersection(3, 0), new Intersection(4, 0), new Intersection(5, 0),
        new Intersection(0, 1), new Intersection(1, 1), new Intersection(2, 1),
        new Intersection(3, 1), new Intersection(4, 1),
        new Intersection(0, 2), new Intersection(1, 2), new Intersection(2, 2),
        new Intersection(3, 2), new Intersection(4, 2),
        new Intersection(0, 3), new Intersection(1, 3), new Intersection(2, 3),
        new Intersection(3, 3), new Intersection(4, 3), new Intersection(5, 3),
    };
    /**
     * Set by doCreatePreloadTask and cleared by doStart, so doDispose finds it only when start
     * never ran.
     */
    private ClassicTownActorsPreloadTask preloadTask;

    public TownWelriVex(String landId) {
        super(landId);
        setParallaxDistance(400f);
    }

    private Cafe createCafe() {
        TownLandscape landscape = (TownLandscape)getLandscape();
        // Every chair coordinate is a landscape value times this scale; for example, 335 becomes
        // 670 at scale 2.
        float s = getVectorScale();
        // Chairs sit on the second street, the same one men start from in sendManOnRoute.
        Street street = (Street)streets.get(1);
        CafeTable table;
        CafeChairLocation chair;
        Cafe cafe = new Cafe(this);
        cafe.name = "cafe";
        // The cafe's room is the one inside house3, whose door becomes the cafe1 location in
        // setupLocations.
        cafe.setRoom(landscape.cafePart.house3.getRoom());
        table = new CafeTable("table1");
        cafe.addTable(table);
        chair = new CafeChairLocation("chair1", street, s * 335f,  s * 825f,  s * 337f, s * 1139f, 1);
        // Each chair is linked both ways, to its cafe and to its table, before the cafe registers
        // it.
        chair.cafe = cafe;
        table.chairs.add(chair);
        chair.table = table;
        // chair1 is added to table1.chairs, while chair2 and chair3 are added to
        // table2.chairs.
        cafe.addChair(chair);
        table = new CafeTable("table2");
        cafe.addTable(table);
        chair = new CafeChairLocation("chair2", street, s * 360f, s * 825f,  s * 358f, s * 1140.5f, 2);
        chair.cafe = cafe;
        table.chairs.add(chair);
        chair.table = table;
        cafe.addChair(chair);
        chair = new CafeChairLocation("chair3", street,  s * 391f, s * 825f, s * 394f, s * 1140.5f, 1);
        chair.cafe = cafe;
        table.chairs.add(chair);
        chair.table = table;
        cafe.addChair(chair);
        return cafe;
    }

    private void setupLocations() {
        getVectorScale();
        // Doors are placed against the second road and the first car street, and that car street's
        // first lane gets all six doors as its points of interest.
        Street street = (Street)roads.get(1);
        CarStreet carStreet = (CarStreet)streets.get(0);
        StreetLane lane = carStreet.lanes[0];
        TownLandscape landscape = (TownLandscape)getLandscape();
        StreetLocation pizzaCart = new StreetDoorLocation(this, landscape.cafePart.house1.door, "pizza", street, carStreet);
        StreetLocation housePart = new StreetDoorLocation(this, landscape.cafePart.house2.door, "house2", street, carStreet);
        StreetLocation cafeDoor = new StreetDoorLocation(this, landscape.cafePart.house3.door, "cafe1", street, carStreet);
        StreetDoorLocation foodDoor = new StreetDoorLocation(this, landscape.cafePart.house4.door, "cafe2", street, carStreet);
        StreetLocation fineFoodDoor = new StreetDoorLocation(this, landscape.cafePart.house5.door, "fineFoods", street, carStreet);
        StreetLocation shoesDoor = new StreetDoorLocation(this, landscape.cafePart.house6.door, "shoes", street, carStreet);
        List<StreetLocation> pois = Arrays.asList(pizzaCart, housePart, cafeDoor, foodDoor, fineFoodDoor, shoesDoor);
        lane.pois = pois;
        setCafe(createCafe());
        int n = pois.size();
        for (int i = 0; i < n; i++) {
            // Each door is registered both as a gate and as an entrance. The cast requires every
            // entry to be a GateLocation.
            addGateLocation((GateLocation) pois.get(i));
            addEntranceLocation((GateLocation) pois.get(i));
        }

        StreetLocation avenuePoi;
        // Avenues 0, 1 and 3 each get a fresh list with one big-threat point at z = 225 times the
        // projector scale, for example 450 at scale 2. Avenue 2 gets none.
        Avenue avenue = (Avenue)avenues.get(0);
        avenue.pois = new ArrayList<StreetLocation>();
        avenuePoi = new StreetLocation();
        avenuePoi.z = 225 * getView().projector.scale;
        avenuePoi.bigThreat = true;
        avenue.pois.add(avenuePoi);

        avenue = (Avenue)avenues.get(1);
        avenue.pois = new ArrayList<StreetLocation>();
        avenuePoi = new StreetLocation();
        avenuePoi.z = 225 * getView().projector.scale;
        avenuePoi.bigThreat = true;
        avenue.pois.add(avenuePoi);

        avenue = (Avenue)avenues.get(3);
        avenue.pois = new ArrayList<StreetLocation>();
        avenuePoi = new StreetLocation();
        avenuePoi.z = 225 * getView().projector.scale;
        avenuePoi.bigThreat = true;
        avenue.pois.add(avenuePoi);
    }

    private void spawnBus() {
        // Builds and randomises a bus directly, bypassing the weighted factory, so the e event
        // always yields a bus.
        Bus zilCar = new Bus(this);
        zilCar.randomise();
        getCarsController().spawn(false, zilCar);
    }

    private void startManWalk() {
        sendManOnRoute();
    }

    private void sendManOnRoute() {
        // Picks a man with randomise(1) and routes him from a random depth on the second street,
        // 100 scaled units along, to z1 of the first avenue.
        Man man = getMenController().randomise(1);
        Street road1 = (Street)streets.get(1);
        Road road2 = (Avenue)avenues.get(0);
        StreetLocation start = new StreetLocation();
        start.road = road1;
        start.anchor = 1;
        start.z = road1.randomiseZ();
        start.x = 100 * getVectorScale();
        StreetLocation end = new StreetLocation();
        end.road = road2;
        end.z = road2.z1;
        // The men controller fills in the locations between the two ends, and the man then runs a
        // script over that list.
        ArrayList<StreetLocation> locations = getMenController().randomiseRoute(start, end);
        ManRouteScript script = new ManRouteScript(man, locations);
        man.runScript(script);
    }

    private void spawnBikes() {
        getBikesController().spawn(false);
    }

    @Override
    protected CarsController doCreateCarsController() {
        CarsController c = new CarsController(this);
        // Cars come from RandomCarFactory, so traffic mixes kinds according to its weights.
        CarFactory carFactory = new RandomCarFactory(this);
        c.setFactory(carFactory);
        return c;
    }

    @Override
    protected GhostsController doCreateGhostsController() {
        GhostsController g = new GhostsController(this);
        // Seven fixed landscape points, each given as x and z.
        g.vectorPoints = new LandscapePoint[] {
            LandscapePoint.xz(607f, 1103f),
            LandscapePoint.xz(139f, 1168.65f),
            LandscapePoint.xz(979.6f, 1160.6f),
            LandscapePoint.xz(588.5f, 1141.6f),
            LandscapePoint.xz(606.5f, 1059.55f),
            LandscapePoint.xz(521.5f, 1111.6f),
            LandscapePoint.xz(704.55f, 1198.6f)
        };
        return g;
    }

    @Override
    protected Task2 doCreatePreloadTask() {
        // Kept so that doStart can take the loaded sprite tree and armature factory collection
        // from it.
        preloadTask = new ClassicTownActorsPreloadTask(getContext());
        return preloadTask;
    }

    @Override
    protected void doDispose() {
        // A task still held here means doStart never took it. A load that is still running is
        // cancelled before the reference is dropped.
        if (preloadTask != null) {
            Log2.log("myArmatureFactoryCollectionLoadTask.isRunning()=" + preloadTask.isRunning());
            if (preloadTask.isRunning()) {
                preloadTask.cancel();
            }
            preloadTask = null;
        }

        // This class's own resources are released before super.doDispose, and nulling the sprite
        // tree makes a repeat call skip this step.
        if (actorsSpriteTree != null) {
            actorsSpriteTree.dispose();
            actorsSpriteTree = null;
        }

        super.doDispose();
    }

    @Override
    protected boolean doSpecialEvent(String event) {
        // q sends a man walking, w spawns bikes and e spawns a bus. Returning true marks the event
        // as handled, and any other event returns false.
        if (Assertions.areEqual(event, "q")) {
            startManWalk();
            return true;
        }
        else if (Assertions.areEqual(event, "w")) {
            spawnBikes();
            return true;
        }
        else if (Assertions.areEqual(event, "e")) {
            spawnBus();
            return true;
        }

        return false;
    }

    @Override
    protected void doStart() {
        // Requires doCreatePreloadTask to have run, since preloadTask is read without a null
        // check. Clearing it afterwards stops doDispose from cancelling a finished task.
        super.doStart();
        actorsSpriteTree = preloadTask.getSpriteTree();
        armatureFactoryCollection = preloadTask.getArmatureFactoryCollection();
        preloadTask = null;
        getVectorScale();
        // initMap receives the road layout before the streets and avenues lists are read below.
        // identityVolumeZ is taken from z2 of the second street.
        initMap(layoutRoads, intersections);
        identityVolumeZ = streets.get(1).z2;
        setupLocations();
    }
}
