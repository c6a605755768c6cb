/*
 * Turns the horse around. doStart first queues a preparatory sub-script: a HorseHeadScript with
 * direction 3 if the head is down, or a HorseStopScript if a leg is leading. When that finishes,
 * or at once if none is needed, startTrack plays the "turn" clip through a LocationRecord. When
 * the record ends, the horse is left on the head_down track at its start frame, its direction is
 * flipped and the script finishes.
 */
package yo.lib.gl.animals.horse.script;

import display.LocationRecord;
import animation.LocationStack;

import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.script.Category;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
	private LocationRecord myTrackScript;
	
	/**
	 * The turn clip waits until the preparatory category has completed.
	 */
	private Script.Callback onSubScriptFinish = (Script script) -> startTrack();

	private Script.Callback onTrackScriptFinish = (Script script) -> {
		if (!isRunning) return;
		Horse h = getHorse();
		LocationStack stack = h.getTrackStack();
		MovieClipPlayer headClip = stack.switchTrack("head_down");
		headClip.gotoStartFrame();
		// Direction flips between 1 and 2; any other value becomes 1.
		h.setDirection(h.getDirection() == 1 ? 2 : 1);
		finish();
	};

	public HorseTurnScript(Horse horse) {
		super(horse);
	}

	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		
		LocationStack stack = horse.getTrackStack();
		MovieClipPlayer clip = stack.findTrack("turn");
		stack.setCurrentTrack(clip);
		myTrackScript = new LocationRecord(clip);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}
	
	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		Horse horse = getHorse();
		// controlPoint is skipped for a disposed horse.
		if (horse.isDisposed()) return;
		horse.controlPoint();
	}

	@Override
	protected void doPlay(boolean value) {
		// The record is null until startTrack, so play changes before that do not reach it here.
		if (myTrackScript != null) myTrackScript.setPlay(value);
	}

	@Override
	protected void doStart() {
		Category scripts = new Category();
		
		Horse horse = getHorse();
		if (horse.headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 3;
			scripts.add(headScript);
		} else if (horse.firstLeg != 0) {
			scripts.add(new HorseStopScript(horse));
		}
		
		if (scripts.size() != 0) {
			runSubScript(scripts, onSubScriptFinish);
			return;
		}
		
		startTrack();
	}

}
