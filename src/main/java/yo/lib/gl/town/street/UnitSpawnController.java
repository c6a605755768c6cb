/*
 * Schedules spawns one at a time: a DelayScript driven by the given ticker fires onSpawn while the
 * reported unit count is below the expected count. setUnitCount and setExpectedUnitCount
 * re-validate at once. setAverageUnitLife only marks the schedule stale until the next count
 * change or schedule() call. Each finished delay spawns at most once, and the caller must report
 * the new count to arm the next delay.
 */
package yo.lib.gl.town.street;

import app.datetime.LocationRecord;
import app.random.RandomUtils;
import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;

public class UnitSpawnController {
	private LocationRecord myTicker;
	private DelayScript myDelayScript;

	private EventListener<Event> onDelay = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			DelayScript script = (DelayScript)((Script.ScriptEvent)e).script;
			// Skips the dispatch for a script that was cancelled, so cancel(), dispose() or a
			// reschedule in validate() never produces a spawn.
			if (script.isCancelled) return;
			onSpawn.dispatch(null);
		}
	};

	public Signal onSpawn = new Signal();
	
	public long fixedDelay = -1;

	private int myExpectedUnitCount = 0;
	private int myUnitCount = 0;
	private float myAverageUnitLife = 1000;
	private boolean myIsInvalid = false;

	public UnitSpawnController(LocationRecord ticker) {
		myTicker = ticker;
	}

	private void validate() {
		// A delay that is still running is kept unless something changed, so repeated schedule()
		// calls do not keep pushing the next spawn back.
		if (myIsInvalid || myDelayScript == null || !myDelayScript.isRunning) {
			myIsInvalid = false;
			if (myDelayScript == null) {
				myDelayScript = new DelayScript(1000);
				myDelayScript.setTicker(myTicker);
				myDelayScript.onFinishSignal.add(onDelay);
			}
			if (myDelayScript.isRunning) {
				myDelayScript.cancel();
			}
			boolean isSpawnRequired = myUnitCount < myExpectedUnitCount;
			myDelayScript.setPlay(isSpawnRequired);
			if (!isSpawnRequired) return;
			// delay is randomised around the average unit life shared between expected units
			float baseDelay = myAverageUnitLife / (float)myExpectedUnitCount;
			// Example: average life 1000 and 4 expected units give a base of 250, so the delay is
			// drawn between 125 and 375.
			long delay = (long)RandomUtils.randomFloatBetween(0.5f * baseDelay, 1.5f * baseDelay);
			// -1 means no fixed delay; any other value replaces the random delay for every spawn.
			if (fixedDelay != -1) {
				delay = fixedDelay;
			}
			myDelayScript.setDelay(delay);
			myDelayScript.start();
		}
	}

	public void cancel() {
		if (myDelayScript != null && myDelayScript.isRunning) {
			myDelayScript.cancel();
		}
	}

	public void dispose() {
		if (myDelayScript != null) {
			if (myDelayScript.isRunning) {
				myDelayScript.cancel();
			}
			myDelayScript = null;
		}
	}

	public void schedule() {
		validate();
	}

	public void setAverageUnitLife(float time) {
		// Does not call validate(), so the new life only takes effect at the next schedule() call
		// or count change.
		if (myAverageUnitLife == time) return;
		myAverageUnitLife = time;
		myIsInvalid = true;
	}

	public void setExpectedUnitCount(int count) {
		if (myExpectedUnitCount == count) return;
		myExpectedUnitCount = count;
		myIsInvalid = true;
		validate();
	}
	
	public void setUnitCount(int count) {
		if (myUnitCount == count) {
			return;
		}
		myUnitCount = count;
		myIsInvalid = true;
		validate();
	}

}
