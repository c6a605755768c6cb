/*
 * Drives the town landscape's sounds through a shared UniversalSoundContext with its own timer
 * queue, on which an ambient controller and a wind controller are built. start subscribes to
 * landscape context changes and syncs once. Full or weather changes always resync. An
 * astronomy-only change resyncs only when the sun's elevation differs from the stored value.
 * dispose unsubscribes before disposing the children and the context.
 */
package yo.lib.sound.town;

import app.datetime.SoundTimerQueue;

import app.moment.DeltaFlags;

import app.landscape4.LandscapeDelta;

import app.landscape4.LandscapeContext;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
	/**
	 * Starting at NaN guarantees that the first astro-only comparison differs, so that change is
	 * never skipped.
	 */
	private double myCurrentSunElevation = Double.NaN;
	private LandscapeContext landscapeContext;
	private UniversalSoundContext mySoundContext;
	private TownAmbientSoundController myAmbientController;
	private WindSoundController myWindController;

	public TownSoundController(LandscapeContext context, DynamicWindModel windModel) {
		this.landscapeContext = context;
		mySoundContext = new UniversalSoundContext(context.soundManager, context);
		mySoundContext.timerQueue = new SoundTimerQueue();

		myAmbientController = new TownAmbientSoundController(mySoundContext);

		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
	}

	private void reflectModel () {
		// The context is re-read before updating the wind, which reads season values from the
		// shared context.
		mySoundContext.readLandscapeContext();
		myWindController.update();
	}

	/**
	 * Call this method to destroy the controller
	 */
	public void dispose () {
		// Removing the listener first stops events from reaching children that are about to be
		// nulled.
		landscapeContext.onChange.remove(onLandscapeContextChange);

		myAmbientController.dispose();
		myAmbientController = null;

		myWindController.dispose();
		myWindController = null;

		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void setPlay (boolean v) {
		mySoundContext.setPlay(v);
	}

	private EventListener<Event> onLandscapeContextChange = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			LandscapeDelta server = (LandscapeDelta)((DeltaEvent) event).delta;
			if (server.all || server.weatherChanged) {
				// Recording the elevation on a full or weather refresh gives later astro events a
				// value to compare against.
				myCurrentSunElevation = landscapeContext.getMomentModel().getAstro().getSunState().position.elevation;
				reflectModel();
			} else {
				DeltaFlags f = server.momentDelta;
				// A null momentDelta means the moment did not change, so nothing is refreshed.
				if(f != null) {
					if (f.astro) {
						// The elevation is narrowed to float before comparing and storing, so
						// changes finer than float precision do not trigger a refresh.
						float elevation = (float)landscapeContext.getMomentModel().getAstro().getSunState().position.elevation;
						if (myCurrentSunElevation != elevation) {
							myCurrentSunElevation = elevation;
							reflectModel();
						}
					}
				}

			}
		}
	};

	public void start () {
		landscapeContext.onChange.add(onLandscapeContextChange);
		// The initial sync makes the sounds match the context before any change event arrives.
		reflectModel();
	}
}
