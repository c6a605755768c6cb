/*
 * Drives the americana landscape's sounds through a shared UniversalSoundContext with its own
 * timer queue, on which an ambient controller and a wind controller are built. start subscribes to
 * landscape context changes and syncs once. Full or weather changes always resync. An
 * astronomy-only change resyncs only when the sun's elevation differs from the last value
 * recorded. dispose unsubscribes first, then disposes the children and the context.
 */
package yo.lib.sound.americana;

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

public class AmericanaSoundController {
    /**
     * Starts as NaN, and NaN != x is always true, so the first astro change always passes the
     * elevation check.
     */
    private double myCurrentSunElevation = Double.NaN;
    private LandscapeContext landscapeContext;
	private UniversalSoundContext mySoundContext;
	private AmericanaAmbientSoundController myAmbientController;
	private WindSoundController myWindController;

    public AmericanaSoundController(LandscapeContext context, DynamicWindModel windModel) {
        this.landscapeContext = context;
		mySoundContext = new UniversalSoundContext(context.soundManager, context);
		mySoundContext.timerQueue = new SoundTimerQueue();

		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);

		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;
	}

	private void reflectModel () {
		// The context is re-read before the wind update so that the update sees current values.
		mySoundContext.readLandscapeContext();
		myWindController.update();
	}

	/**
	 * Call this method to destroy the controller
	 */
	public void dispose () {
		// Removing the listener first keeps change events from touching the children after they
		// are nulled.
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
				// Recording the elevation here lets later astro events that report the same
				// elevation be skipped.
				myCurrentSunElevation = landscapeContext.getMomentModel().getAstro().getSunState().position.elevation;
				reflectModel();
            } else {
				DeltaFlags f = server.momentDelta;
				if (f != null && f.astro) {
					double elevation = landscapeContext.getMomentModel().getAstro().getSunState().position.elevation;
					// For example, a stored 12.5 and a new 12.5 skip the refresh, while a new 12.6
					// triggers one and becomes the stored value.
					if (myCurrentSunElevation != elevation) {
						myCurrentSunElevation = elevation;
						reflectModel();
					}
                }
            }
		}

    };

	public void start () {
		landscapeContext.onChange.add(onLandscapeContextChange);
		// This initial sync covers the state before any change event.
		reflectModel();
	}
}
