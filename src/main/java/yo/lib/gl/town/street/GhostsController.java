/*
 * Spawns ghosts, at most four at a time, at the points in vectorPoints, with myPointsTaken
 * recording which ghost holds each point, so that no two figures share a point. While the day has
 * forecast flag 1, a single death figure is also kept alive on one of those points, and the spawn
 * delay drops to one second; otherwise it is 60 to 240 seconds. vectorPoints must be set before
 * start, since doStart sizes the occupancy array from it. Day changes in the landscape context
 * update the delay range and the death figure; finish events free points and dispose figures.
 */
package yo.lib.gl.town.street;

import app.random.RandomUtils;

import app.config2.FloatRange;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import app.config2.Log2;

import app.gl.PerspectiveHelper;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class GhostsController extends AbstractStreetSpawnController {
	private static final boolean GHOSTS_ENABLED = false;
	private static final FloatRange HALLOWEEN_DELAY_RANGE = new FloatRange(1000, 1000);
	private static final FloatRange REGULAR_DELAY_RANGE = new FloatRange(60000, 240000);
	private static final int IDENTITY_VOLUME_Z = 805;
	private Ghost myDeath;
	/**
	 * Indexed like vectorPoints: a slot holds the ghost or death occupying that point, or null
	 * when vacant.
	 */
	private Ghost[] myPointsTaken;
	public LandscapePoint[] vectorPoints;
	/**
	 * Counts live ghosts; doSpawn stops at 4.
	 */
	private int myGhostCount;

	public GhostsController(WelriVex host) {
		super(host);
		vectorPoints = null;
		myGhostCount = 0;
	}


	/**
	 * Frees its point and detaches it from the container only if it still has a parent, then drops
	 * the finish listener before disposing.
	 */
	private void disposeDeath() {
		if (myDeath == null) {
			return;
		}
		releasePoint(myDeath);
		if (myDeath.parent != null) {
			myHost.getContainer().removeChild(myDeath);
		}
		myDeath.onFinish.remove(onDeathFinish);
		myDeath.dispose();
		myDeath = null;
	}

	/**
	 * Starts at a random index and steps forward, wrapping to 0; for example, with three points, a
	 * start of 2 and point 2 taken, point 0 is tried next. Returns -1 when every point is taken.
	 */
	private int randomiseVacantPointIndex() {
		int n = vectorPoints.length;
		int index = RandomUtils.randomIndex(vectorPoints);
		for (int i = 0; i < n; i++) {
			if (myPointsTaken[index] == null) {
				return index;
			}
			else {
				index++;
				if (index == n) {
					index = 0;
				}
			}
		}

		if (myPointsTaken[index] != null) {
			return -1;
		}

		return index;
	}

	/**
	 * Matches by identity and clears only the first slot found; an actor holding no point changes
	 * nothing.
	 */
	private void releasePoint(Ghost actor) {
		int n = myPointsTaken.length;
		for (int i = 0; i < n; i++) {
			if (actor == myPointsTaken[i]) {
				myPointsTaken[i] = null;
				return;
			}
		}
	}

	/**
	 * Only one death figure may exist at a time. Coordinates are scaled by the vector scale; a NaN
	 * y becomes 0, and z is converted to a distance by the projector. Its life lasts 10 to 25
	 * seconds, and its scale is doubled for large-scale moments.
	 */
	private void spawnDeath() {
		if (myDeath != null) {
			Log2.warning("myDeath is not null");
			return;
		}
		DisplayObject view = myHost.getActorsSpriteTree().buildByKey("DeathSymbol");
		myDeath = new Ghost(myHost.getView(), view, "death");
		boolean isShort = true;
		myDeath.setZOrderUpdateEnabled(isShort);
		myDeath.identityVolumeZ = myHost.getVectorScale() * IDENTITY_VOLUME_Z;
		myHost.getContainer().addChild(myDeath);
		myDeath.onFinish.add(onDeathFinish);
		PerspectiveHelper projector = myHost.getView().projector;
		float scale = myHost.getVectorScale();
		LandscapePoint spawnPoint = takeRandomPoint(myDeath);
		if (spawnPoint == null) {
			Log2.warning("Ghost spawn skipped because no spawn points available.");
			return;
		}

		myDeath.setWorldX(spawnPoint.x * scale);
		myDeath.setWorldY(Float.isNaN(spawnPoint.y) ? 0.0F : spawnPoint.y * scale);
		myDeath.setWorldZ(projector.distanceAt(spawnPoint.z * scale));
		myDeath.setDirection((Math.random() < 0.5) ? 1 : 2);
		myDeath.lifeDelayMs = (float)((10 + Math.random() * 15) * 1000);
		LandscapeContext lc = myHost.context;
		myDeath.setScale(lc.getMomentModel().isLargeScale() ? 2.0f : 1.0f);
		myDeath.start();
	}

	/**
	 * The count is raised first and lowered again if no point is vacant, so it matches the ghosts
	 * actually started.
	 */
	private void spawnGhost() {
		boolean ende = true;
		Log2.info("spawnGhost()");
		myGhostCount++;
		LandscapeView landscapeView = myHost.getView();
		float vectorScale = myHost.getVectorScale();
		String id = (Math.random() < 0.5) ? "Ghost2Symbol" : "Ghost1Symbol";
		DisplayObject view = myHost.actorsSpriteTree.buildByKey(id);
		Ghost ghost = new Ghost(landscapeView, view, "ghost");
		ghost.autodispose = ende;
		ghost.setBodyAlpha(0.1F);
		ghost.applyLightToFace = false;
		ghost.applyLightToBody = false;
		ghost.setZOrderUpdateEnabled(ende);
		ghost.identityVolumeZ = myHost.getVectorScale() * IDENTITY_VOLUME_Z;
		ghost.lifeDelayMs = 15000;
		LandscapePoint grl = takeRandomPoint(ghost);
		if (grl == null) {
			Log2.warning("Ghost spawn skipped because no spawn points available.");
			myGhostCount--;
			return;
		}
		ghost.setWorldX(grl.x * vectorScale);
		ghost.setWorldY(Float.isNaN(grl.y) ? 0.0F : grl.y * vectorScale);
		ghost.setWorldZ(ghost.getProjector().distanceAt(grl.z * vectorScale));
		myHost.getContainer().addChild(ghost);
		ghost.onFinish.add(onGhostFinish);
		ghost.start();
	}

	/**
	 * A taken slot only logs an error; the new actor still overwrites it.
	 */
	private void takePoint(int index, Ghost actor) {
		if (myPointsTaken[index] != null) {
			Log2.error((new StringBuilder()).append("GhostsController.takePoint(), point already taken, index=").append(index).append(", ghost=").append(actor).toString());
		}
		myPointsTaken[index] = actor;
	}

	private LandscapePoint takeRandomPoint(Ghost actor) {
		int index = randomiseVacantPointIndex();
		if (index == -1) {
			return null;
		}
		LandscapePoint grl = vectorPoints[index];
		takePoint(index, actor);
		return grl;
	}

	/**
	 * Spawns the death figure when flag 1 is set and none exists, and disposes it when the flag is
	 * cleared; otherwise nothing changes.
	 */
	private void updateDeathLife() {

		boolean isLifeNeeded = myHost.context.getMomentDay().hasForecastFlag(1);
		boolean isLifeAvailable = myDeath != null;
		if (isLifeNeeded == isLifeAvailable) {
			return;
		}
		if (isLifeNeeded) {
			spawnDeath();
		} else {
			disposeDeath();
		}
	}

	private void updateDelayRange() {
		myDelayRange = REGULAR_DELAY_RANGE;
		boolean isHalloween = myHost.context.getMomentDay().hasForecastFlag(1);
		if (isHalloween) {
			myDelayRange = HALLOWEEN_DELAY_RANGE;
		}
	}

	@Override
	protected boolean doCanSpawn() {
		LandscapeContext lc = myHost.context;
		return false;
	}

	@Override
	protected void doDispose() {
		if (myDeath != null) {
			disposeDeath();
		}
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.all || delta.dayChanged) {
			updateDelayRange();
			updateDeathLife();
		}
	}

	@Override
	protected int doProvidePopulateCount() {
		return 1;
	}

	@Override
	protected void doSpawn(boolean populate) {
		if (myGhostCount < 4) {
			spawnGhost();
		}
	}

	@Override
	protected void doStart() {
		updateDelayRange();
		myPointsTaken = new Ghost[vectorPoints.length];
		updateDeathLife();
	}

	/**
	 * Unsubscribes and disposes the finished ghost, then frees its point and lowers the count so
	 * doSpawn may create another.
	 */
	private EventListener onGhostFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			Ghost ghost = (Ghost)((ActorEvent)event).actor;
			ghost.onFinish.remove(onGhostFinish);
			ghost.dispose();
			releasePoint(ghost);
			myGhostCount--;
		}
	};

	/**
	 * Disposing and then updating the death life spawns a new death figure at once if flag 1 is
	 * still set.
	 */
	private EventListener onDeathFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			releasePoint(myDeath);
			disposeDeath();
			updateDeathLife();
		}

	};

}
