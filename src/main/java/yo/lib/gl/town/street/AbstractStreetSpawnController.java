/*
 * Base for street actors that appear on a random timer. start creates a TimerScript on the
 * landscape ticker and listens for landscape context changes. If doCanSpawn allows, it spawns
 * doProvidePopulateCount non-hap actors and schedules the next spawn. Each timer finish spawns a
 * hap and reschedules, and a moment change re-checks doCanSpawn to start or cancel the timer.
 * Subclasses set myDelayRange and override the do* hooks.
 */
package yo.lib.gl.town.street;

import app.datetime.LocationRecord;
import app.landscape4.LandscapeDelta;
import app.config2.FloatRange;
import app.moment.DeltaFlags;
import app.random.RandomUtils;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.script.Script;
import rs.lib.script.TimerScript;

public class AbstractStreetSpawnController {
	protected WelriVex myHost;
	protected TimerScript myDelayScript;
	protected FloatRange myDelayRange = null;
	private EventListener onLandscapeContextChange = (EventListener<Event>) e -> {
			LandscapeDelta delta = (LandscapeDelta)((DeltaEvent) e).delta;
			DeltaFlags df = delta.momentDelta;
			if (df != null && df.moment) {
				validateScheduleSpawn();
			}
			doLandscapeContextChange(delta);
			
	};
	private final EventListener onDelay = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// A cancelled script that still signals its finish must not spawn or restart the
			// cycle.
			if (myDelayScript.isCancelled) return;
			spawn(true);
			scheduleSpawn();
		}
	};
	
	public AbstractStreetSpawnController(WelriVex welriVex) {
		myHost = welriVex;
	}
	public void dispose() {
		doDispose();
		if (myDelayScript == null) return;
		myDelayScript.onFinishSignal.remove(onDelay);
		if (myDelayScript.isRunning) {
			myDelayScript.cancel();
			myDelayScript = null;
		}
		myHost.getContext().onChange.remove(onLandscapeContextChange);
	}
	
	protected void doDispose() {
		
	}

	public void start () {
		doStart();
		LocationRecord r = myHost.getContext().ticker;
		// scheduleSpawn replaces this 1000 ms delay before each run.
		myDelayScript = new TimerScript(1000);
		myDelayScript.setTicker(r);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
		myHost.getContext().onChange.add(onLandscapeContextChange);
		if (doCanSpawn()) {
			populate();
			scheduleSpawn();
		}
	}
	
	protected void doStart() {
		
	}
	
	protected void populate() {
		int n = doProvidePopulateCount();
		for (int i = 0; i < n; i++) {
			spawn(false);
		}		
	}

	protected boolean doCanSpawn() {
		return true;
	}

	protected int doProvidePopulateCount() {
		return 0;
	}

	public final void spawn(boolean isHap) {
		doSpawn(isHap);
	}
	
	protected void doSpawn(boolean isHap) {
		
	}
	
	protected void scheduleSpawn() {
		Script s = myDelayScript;
		if (s.isRunning) s.cancel();
		// The delay is drawn from myDelayRange, which must be set before the first schedule; for
		// example, 5000 to 120000 ms for bikes.
		long period = RandomUtils.randomLongInRange(myDelayRange);
		myDelayScript.setDelay(period);
		myDelayScript.start();
	}

	protected void doLandscapeContextChange(LandscapeDelta delta) {
		
	}

	protected void validateScheduleSpawn() {
		boolean canSpawn = doCanSpawn();
		// The timer is already in the wanted state: running while spawning is allowed, or idle
		// while it is not.
		if (canSpawn == myDelayScript.isRunning) return;
		if (canSpawn) {
			scheduleSpawn();
		}
		else {
			myDelayScript.cancel();
		}
	}
}
