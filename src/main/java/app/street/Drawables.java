package app.street;

import app.town.RandomCarFactory;
import app.town2.CafePart;
import app.town2.StreetDecor;

import rs.lib.task2.Task2;

import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.cafe.CafeTable;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * The street life of the small winter town: two car streets and three walking streets, no
 * avenues, and the cafe of the street decor with four chairs at two tables. Road coordinates are
 * in vector units until the map is built at start.
 */
public class Drawables extends WelriVex {
	/**
	 * Order matters: the street decor takes road 1 as its street and road 0 as its car street, and
	 * the landscape reaches streets by index (0 and 3 are car streets).
	 */
	public final Road[] roadArray = {
		new CarStreet(0f, 1200f, 786f, 763f,
			new StreetLane[] {
				new StreetLane(1, 786f, 786f),
				new StreetLane(2, 763f, 763f)}),
		new Street(0f, 1200f, 805f),
		new Street(0f, 1200f, 940f),
		new CarStreet(0f, 1200f, 945f, 945f,
			new StreetLane[] {
				new StreetLane(2, 945f)
			}),
		new Street(0f, 1200f, 1150f),
	};
	private ClassicTownActorsPreloadTask preloadTask;

	public Drawables(String landId) {
		super(landId);
	}

	/**
	 * The cafe of the street decor: chairs by its two tables on street 1. Needs the map built.
	 */
	private Cafe createCafe() {
		CafePart cafePart = findCafePart(this);
		if (cafePart == null) return null;
		float s = getVectorScale();
		Street street = (Street) roads.get(1);
		Cafe cafe = new Cafe(this);
		cafe.name = "cafe";
		float[][] chairs = {
			// x, z, seat x, seat y, direction
			{335f, 825f, 337f, 1139f, 1},
			{360f, 825f, 358f, 1140.5f, 2},
			{391f, 825f, 394f, 1140.5f, 1},
			{416f, 825f, 415f, 1139f, 2},
		};
		CafeTable table = null;
		for (int i = 0; i < chairs.length; i++) {
			if (i % 2 == 0) {
				table = new CafeTable("cafeTable" + (i / 2 + 1));
				cafe.addTable(table);
			}
			float[] c = chairs[i];
			CafeChairLocation chair = new CafeChairLocation("cafeChair" + (i + 1), street, s * c[0], s * c[1], s * c[2], s * c[3], (int) c[4]);
			chair.cafe = cafe;
			chair.table = table;
			table.chairs.add(chair);
			cafe.addChair(chair);
		}
		return cafe;
	}

	private static CafePart findCafePart(LandscapePart part) {
		for (LandscapePart child : part.children) {
			if (child instanceof StreetDecor) return ((StreetDecor) child).cafe;
			CafePart found = findCafePart(child);
			if (found != null) return found;
		}
		return null;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		preloadTask = new ClassicTownActorsPreloadTask(getContext());
		return preloadTask;
	}

	@Override
	protected CarsController doCreateCarsController() {
		CarsController c = new CarsController(this);
		c.setFactory(new RandomCarFactory(this));
		return c;
	}

	@Override
	protected void doDispose() {
		if (preloadTask != null) {
			if (preloadTask.isRunning()) preloadTask.cancel();
			preloadTask = null;
		}
		if (actorsSpriteTree != null) {
			actorsSpriteTree.dispose();
			actorsSpriteTree = null;
		}
		super.doDispose();
	}

	@Override
	protected void doStart() {
		super.doStart();
		actorsSpriteTree = preloadTask.getSpriteTree();
		armatureFactoryCollection = preloadTask.getArmatureFactoryCollection();
		preloadTask = null;
		initMap(roadArray, new Intersection[0]);
		identityVolumeZ = streets.get(1).z2;
		setCafe(createCafe());
	}
}
