/*
 * Drives the valley landscape's sounds from the landscape context. A single UniversalSoundContext
 * with its own SoundTimerQueue is shared by the wind, bird, cricket and sheep controllers, while
 * the town clock controller is handed the context's sound manager and the context directly. start
 * subscribes to context changes and syncs once. Each relevant change re-reads the context into the
 * shared sound context and then updates the child controllers. setPlay toggles the shared context
 * and the clock separately, and dispose unsubscribes before releasing the children.
 */
package yo.lib.sound;

import app.datetime.SoundTimerQueue;

import app.moment.DeltaFlags;

import app.landscape4.LandscapeDelta;

import app.landscape4.LandscapeContext;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.town.TownClockSoundController;

public class ValleySoundController {
    private LandscapeContext landscapeContext;
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdMultiController;
	private CricketSoundController myCricketController;
	private TownClockSoundController myClockController;
	private SheepFlockSoundController mySheepFlockController;

    public ValleySoundController(LandscapeContext context, DynamicWindModel windModel) {
        this.landscapeContext = context;
		mySoundContext = new UniversalSoundContext(context.soundManager, context);
		mySoundContext.timerQueue = new SoundTimerQueue();

		myWindController = new WindSoundController(mySoundContext, windModel);
		myWindController.leavesSupport = false;

		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);

		myClockController = new TownClockSoundController(context.soundManager, context);
		// startSound multiplies by 0.5 * volumeFactor, so a chime requested at volume 1 plays at
		// 0.05 here.
		myClockController.volumeFactor = 0.1f;
		mySheepFlockController = new SheepFlockSoundController(mySoundContext);
		mySheepFlockController.pan = 0.5f;
	}

	private void reflectModel () {
		// Must run before the child updates, because they read values such as seasonId from the
		// shared context.
		mySoundContext.readLandscapeContext();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
		mySheepFlockController.update();
	}

	/**
	 * Call this method to destroy the controller
	 */
	public void dispose () {
		// Unsubscribing comes first so that no change event can reach reflectModel after the
		// children below are nulled.
		landscapeContext.onChange.remove(onLandscapeContextChange);

		myClockController.dispose();
		myClockController = null;

		myWindController.dispose();
		myWindController = null;

		mySoundContext.dispose();
		mySoundContext = null;
    }

	public void setPlay (boolean v) {
		mySoundContext.setPlay(v);
		// The clock plays through its own SoundManager pool, so toggling the shared context alone
		// would not start or stop it.
		myClockController.setPlay(v);
    }

    private EventListener<Event> onLandscapeContextChange = new EventListener<Event>() {
        @Override
        public void onEvent (Event event) {
			LandscapeDelta server = (LandscapeDelta)((DeltaEvent) event).delta;
			// A full refresh or a weather change always resyncs. Otherwise only a moment delta
			// flagged astro does, and a null momentDelta means nothing is done.
			if (server.all || server.weatherChanged) {
				reflectModel();
            } else {
				DeltaFlags f = server.momentDelta;
				if (f != null && f.astro) {
					reflectModel();
                }
            }
		}

    };

	public void start () {
		landscapeContext.onChange.add(onLandscapeContextChange);
		// The initial sync makes the sounds match the current state before the first change event
		// arrives.
		reflectModel();
	}
}
