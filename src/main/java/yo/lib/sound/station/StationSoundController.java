/*
 * Drives the station landscape's sounds through a shared UniversalSoundContext with its own timer
 * queue, on which ambient, wind, bird and cricket controllers are built. start subscribes to
 * landscape context changes and syncs once. Full or weather changes always resync. Astronomy-only
 * changes resync only when the sun's elevation has moved since the last recorded value. A resync
 * re-reads the context into the shared sound context, then updates wind, birds and crickets.
 */
package yo.lib.sound.station;

import app.datetime.SoundTimerQueue;

import app.moment.DeltaFlags;

import app.landscape4.LandscapeDelta;

import app.landscape4.LandscapeContext;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class StationSoundController {
	private LandscapeContext context;
	private UniversalSoundContext mySoundContext;
	private StationAmbientSoundController myAmbientController;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdMultiController;
	/**
	 * NaN never equals a real elevation, so the first astro-only event always triggers a refresh.
	 */
	private double myCurrentSunElevation = Double.NaN;

	public StationSoundController(LandscapeContext context, DynamicWindModel windModel) {
		this.context = context;
		mySoundContext = new UniversalSoundContext(context.soundManager, context);
		mySoundContext.timerQueue = new SoundTimerQueue();

		myAmbientController = new StationAmbientSoundController(mySoundContext);

		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;

		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);

		myCricketController = new CricketSoundController(mySoundContext);
	}

	private void reflectModel () {
		// Reading the landscape context comes first, since each child update works from the shared
		// context's current values.
		mySoundContext.readLandscapeContext();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
	}

	/**
	 * Call this method to destroy the controller
	 */
	public void dispose () {
		// The listener is removed before teardown so that no later change reaches reflectModel
		// with nulled children.
		context.onChange.remove(onLandscapeContextChange);

		myAmbientController.dispose();
		myAmbientController = null;

		myWindController.dispose();
		myWindController = null;

		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void setPlay (boolean v) {
		// Only the shared context is toggled; the controllers built on it have no play switch of
		// their own here.
		mySoundContext.setPlay(v);
	}

	private EventListener<Event> onLandscapeContextChange = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			LandscapeDelta server = (LandscapeDelta)((DeltaEvent) event).delta;
			if (server.all || server.weatherChanged) {
				// Storing the elevation on a full or weather refresh means the next astro event is
				// compared against it.
				myCurrentSunElevation = context.getMomentModel().getAstro().getSunState().position.elevation;
				reflectModel();
			} else {
				DeltaFlags f = server.momentDelta;
				if (f != null && f.astro) {
					double elevation = context.getMomentModel().getAstro().getSunState().position.elevation;
					// An astro delta that leaves the elevation unchanged, for example 5.0 then
					// 5.0, causes no refresh.
					if (myCurrentSunElevation != elevation) {
						myCurrentSunElevation = elevation;
						reflectModel();
					}
                }
            }
		}

	};
	private CricketSoundController myCricketController;

    public void start () {
		context.onChange.add(onLandscapeContextChange);
		// The initial sync brings sounds in line with the context before the first change event.
		reflectModel();
	}
}
