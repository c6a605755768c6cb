/*
 * Spawns hot-air balloon actors into this part's container and keeps a live count of them. A
 * timer, given a fresh random delay each time it is started, launches one balloon just off the
 * screen edge chosen by wind direction, but only while canSpawn holds. layoutBounds recomputes the
 * spawn rectangle in the parent container's local coordinates whenever the sky size changes or a
 * ground level is set, and every spawn path reads that rectangle. The count rises when a balloon
 * is built and falls when it is disposed, and fiesta launches check it. doInit must run first,
 * because it creates the factory that styles each balloon.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.config2.FloatRange;
import app.datetime.PeriodicTimer;
import app.device2.Assertions;
import app.gl.PerspectiveHelper;
import app.config2.Log2;
import app.random.RandomUtils;
import app.sky2.SkyEvent;
import app.sky2.SkyModel;
import weather.CurrentWeather;

import rs.lib.gl.actor.Actor2d;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;

import yo.lib.mp.gl.core.CoreGlView;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BalloonsPart extends LandscapePart {
	/**
	 * World depth range used by randomiseTargetZ; every spawn path draws its starting depth from
	 * it, between 600 and 1200 by default.
	 */
	public FloatRange zRange = new FloatRange(600f, 1200f);
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
	private PerspectiveHelper myProjector;
	/**
	 * NaN means no ground level has been set, so layoutBounds keeps the bounds at the sky's own
	 * height.
	 */
	private float myGroundLevel = Float.NaN;
	/**
	 * Live balloons: incremented in randomiseBalloon and decremented by onBalloonDisposed;
	 * startFiesta reads it.
	 */
	private int myCount = 0;
	/**
	 * Spawn area, rewritten in place by layoutBounds; the 200 by 200 size only applies until the
	 * first layout.
	 */
	private Rectangle myBounds = new Rectangle(0f, 0f, 200, 200);
	/**
	 * Its delay is replaced by updateNextSpawn before every start.
	 */
	private PeriodicTimer mySpawnTimer = new PeriodicTimer(1000L, 1);
	private BalloonFactory myBalloonFactory;
	private Balloon myDebugBalloon;
	private ColorQuad debugQuad;

	public BalloonsPart(String name) {
		this(name, null);
	}

	public BalloonsPart(String name, String delta) {
		super(name, delta);
	}


	/**
	 * The wind check uses the absolute speed, so a wind of -10 passes while 1.5 or 16 fails. The
	 * part must also be playing, with no rain, snow or hail, a temperature of at least -15 and an
	 * active context.
	 */
	private boolean canSpawn() {
		float windSpeed = context.getWindSpeed();
		if (Math.abs(windSpeed) < 2.0F || Math.abs(windSpeed) > 15.0F) {
			return false;
		}
		if (!isPlay()) {
			return false;
		}
		CurrentWeather weather = context.getWeather();
		if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isSnow() || weather.sky.precipitation.isHail()) {
			return false;
		}
		if (weather.temperature.getValue() < -15.0F) {
			return false;
		}
		return context.isActive();
	}

	private void debugZoomIn() {
		Actor2d balloon = this.myDebugBalloon;
		balloon.setWorldZ(balloon.getWorldZ() - 10);
	}

	private void debugZoomOut() {
		Actor2d balloon = this.myDebugBalloon;
		balloon.setWorldZ(balloon.getWorldZ() + 10);
	}

	/**
	 * The sky size, times its scale, is mapped from landscape coordinates to global and then to
	 * the parent container's, passing the rectangle as both source and target. With a ground level
	 * set, the height changes by groundLevel minus the horizon level: a horizon of 300 and a
	 * ground of 360 add 60.
	 */
	private void layoutBounds() {
		SkyModel skyModel = getView().getSkyModel();
		Rectangle bounds = this.myBounds;
		bounds.setLeft(0.0F);
		bounds.setTop(0.0F);
		bounds.setWidth(skyModel.getWidth() * skyModel.getScale());
		bounds.setHeight(skyModel.getHeight() * skyModel.getScale());
		Rectangle globalBounds = getLandscape().rectLocalToGlobal(bounds, bounds);
		Rectangle localBounds = this.parent.getContainer().rectGlobalToLocal(globalBounds, globalBounds);
		float seaLevel = getView().getSkyHorizonLevel();
		if (!Float.isNaN(this.myGroundLevel)) {
			localBounds.setHeight(localBounds.getHeight() + (this.myGroundLevel - seaLevel));
		}
	}

	private void onSkyChange(Event event) {
		// The event is assumed to be a DeltaEvent carrying a SkyEvent.
		SkyEvent skyEvent = (SkyEvent) ((DeltaEvent) event).delta;
		if (skyEvent.all || skyEvent.sizeChanged) {
			layoutBounds();
		}
	}

	/**
	 * Runs only on attach: a 10% chance of one balloon at a random spot, so the sky is not always
	 * empty at start.
	 */
	private void populate() {
		if (this.context.isActive()) {
			if (!canSpawn()) {
				return;
			}
			if (Math.random() < 0.1D) {
				spawnBalloon(false);
			}
		}
	}

	/**
	 * The factory restyles the built symbol before it is wrapped. The dispose listener registered
	 * here is what keeps myCount balanced with the increment.
	 */
	private Balloon randomiseBalloon() {
		DisplayObjectContainer symbol = (DisplayObjectContainer) CoreGlView.getThreadInstance().getCoreTexturesRepo().getBalloonTextures()
				.buildByKey(Balloon.SYMBOL_ID);
		this.myBalloonFactory.randomiseBalloon(symbol);
		Balloon balloon = new Balloon(this, symbol);
		this.myCount += 1;
		balloon.onDisposed.addListener(this.onBalloonDisposed);
		balloon.setProjector(this.myProjector);
		balloon.autodispose = true;
		balloon.autoHeatControl = true;
		balloon.autoZFloat = true;
		return balloon;
	}

	/**
	 * The most recently placed balloon becomes the one moved by debugZoomIn and debugZoomOut;
	 * fiesta balloons skip this path.
	 */
	private void spawnBalloon(Balloon balloon, float x, float y) {
		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());
		balloon.setWorldZ(randomiseTargetZ());
		getContainer().addChild(balloon);
		this.myDebugBalloon = balloon;
	}

	private void spawnFiestaBalloon() {
		Balloon balloon = randomiseBalloon();
		balloon.fiestaLaunch = true;
		float scale = getVectorScale();
		// The upward speed lies between -15 and -40 times the vector scale: with scale 2 and a
		// random 0.5, the speed is 2 * (-15 - 12.5) = -55.
		float scaledSpeed = (float) (scale * (-15.0D - Math.random() * 25.0D));
		balloon.vy = scaledSpeed;
		balloon.setWorldZ(randomiseTargetZ());
		balloon.setScreenX(this.fiestaSpawnScreenXRandomizer.randomize());
		float balloonHeight = balloon.getHeight();
		float balloonScale = balloon.getDobScale();
		// The balloon starts one scaled balloon height below the bottom of the bounds, so it rises
		// into view.
		float y = this.myBounds.getTop() + this.myBounds.getHeight() + balloonHeight * balloonScale;
		balloon.setScreenY(y);
		getContainer().addChild(balloon);
	}

	/**
	 * Stops the timer when spawning is not allowed. A timer that is already running is left alone,
	 * so its delay is not reset. Otherwise it picks a delay of 5 to 2700 seconds: 60.5 becomes
	 * 60500 ms.
	 */
	private void updateNextSpawn() {
		if (!canSpawn()) {
			this.mySpawnTimer.stop();
			return;
		}
		if (this.mySpawnTimer.isRunning()) {
			return;
		}
		float newTime = RandomUtils.randomFloatBetween(5.0F, 2700.0F);
		long delay = (long) (newTime * 1000.0F);
		this.mySpawnTimer.setDelay(delay);
		this.mySpawnTimer.start();
	}

	@Override
	protected void doAttach() {
		this.myProjector = new PerspectiveHelper();
		float scale = getVectorScale();
		PerspectiveHelper projector = this.myProjector;
		projector.setFromRatio((int) (scale * 1024.0F), (int) (scale * 1024.0F), 500.0F);
		this.myProjector.setBaseValue(400.0F);
		this.myProjector.setEnabled(false);
		this.myProjector.setLimitsEnabled(false);
		SkyModel skyModel = getView().getSkyModel();
		// Bounds are laid out before populate and updateNextSpawn because the spawn positions read
		// them.
		layoutBounds();
		populate();
		updateNextSpawn();
		// These listeners are removed again in doDetach.
		skyModel.getChangeEvent().addListener(this.onSkyChange);
		this.mySpawnTimer.event.addListener(this.tickSpawn);
	}

	@Override
	protected void doDetach() {
		SkyModel skyModel = getView().getSkyModel();
		skyModel.getChangeEvent().removeListener(this.onSkyChange);
		this.mySpawnTimer.event.removeListener(this.tickSpawn);
	}

	@Override
	protected void doInit() {
		// The factory built here is needed by every call to randomiseBalloon.
		if (this.context == null) {
			throw new RuntimeException("this.context is null");
		}
		this.myBalloonFactory = new BalloonFactory(this.context);
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		// Stopping on pause means that on resume the timer is not running, so updateNextSpawn
		// starts it with a new random delay.
		if (!play) {
			this.mySpawnTimer.stop();
		}
		updateNextSpawn();
	}

	@Override
	protected boolean doSpecialEvent(String e) {
		if (Assertions.areEqual(e, "fiesta")) {
			startFiesta();
			return true;
		}
		if (Assertions.areEqual(e, "spawnBalloon")) {
			spawnBalloon(false);
			return true;
		}
		if (Assertions.areEqual(e, "spawnDebugBalloon")) {
			spawnDebugBalloon();
			return true;
		}
		return false;
	}

	public Rectangle getBounds() {
		return this.myBounds;
	}

	public float randomiseTargetZ() {
		FloatRange range = this.zRange;
		return RandomUtils.randomFloatInRange(range);
	}

	/**
	 * The value is always stored; layout is skipped while detached because doAttach runs
	 * layoutBounds itself.
	 */
	public void setGroundLevel(float value) {
		this.myGroundLevel = value;
		if (!this.isAttached) {
			return;
		}
		layoutBounds();
	}

	public void spawnBalloon(boolean isAtEdge) {
		Balloon balloon = randomiseBalloon();
		float x;
		// The balloon's centre sits half its scaled width outside an edge: for width 100 and scale
		// 0.5, x is -25 on the left, or bounds width + 25 when the wind is negative. Non-edge
		// spawns pick x anywhere across the width; y is always random within the height.
		if (isAtEdge) {
			x = -balloon.getWidth() * balloon.getDobScale()/2;
			if (this.context.getWindSpeed() < 0.0D) {
				x = this.myBounds.getWidth() + balloon.getWidth() * balloon.getDobScale()/2;
			}
		} else {
			x = (float) (this.myBounds.getLeft() + Math.random() * this.myBounds.getWidth());
		}
		float y = (float) (this.myBounds.getTop() + Math.random() * this.myBounds.getHeight());
		spawnBalloon(balloon, x, y);
	}

	public void spawnDebugBalloon() {
		// Placed at the horizontal centre so depth changes from the debug zoom are easy to see.
		float x = this.myBounds.getLeft() + this.myBounds.getWidth()/2;
		float y = (float) (this.myBounds.getTop() + Math.random() * this.myBounds.getHeight());
		spawnBalloon(randomiseBalloon(), x, y);
	}

	public void startFiesta() {
		if (!getHasCustomContainer()) {
			return;
		}
		// Only counts above 5 skip the fiesta, so 5 live balloons still allow 12 more.
		if (this.myCount > 5) {
			Log2.info("Fiesta skipped because there are more than 5 balloons");
			return;
		}
		int i = 0;
		while (i < 12) {
			spawnFiestaBalloon();
			i++;
		}
	}

	public static class FiestaSpawnScreenXRandomizer {
		protected final BalloonsPart myHost;

		public FiestaSpawnScreenXRandomizer(BalloonsPart part) {
			this.myHost = part;
		}

		/**
		 * Returns a uniform x across the current bounds; it is a public field, so the host can
		 * swap in another randomizer.
		 */
		public float randomize() {
			Rectangle bounds = this.myHost.getBounds();
			return bounds.getLeft() + RandomUtils.randomFloatBetween(0.0F, bounds.getWidth());
		}
	}

	private final EventListener<Event> onSkyChange = event ->  onSkyChange(event);
	/**
	 * Each firing launches a balloon from the edge and then schedules the next one.
	 */
	private final EventListener<Event> tickSpawn = event -> {
		spawnBalloon(true);
		updateNextSpawn();
	};

	/**
	 * An anonymous class, so the listener can unsubscribe itself through this.
	 */
	private final EventListener<ActorEvent> onBalloonDisposed = new EventListener<ActorEvent>() {
		@Override
		public void onEvent(ActorEvent e) {
			e.actor.onDisposed.unsubscribe(this);
			myCount -= 1;
		}
	};
}
