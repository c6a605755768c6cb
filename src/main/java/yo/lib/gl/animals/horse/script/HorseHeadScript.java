/*
 * Raises or lowers the horse's head by playing the HEAD_DOWN clip forward or backward. A walking
 * horse (firstLeg not 0) is first stopped through a HorseStopScript. A finish that is not a cancel
 * records the new headDown state and fires the horse's control point, even when no movement was
 * needed.
 */
package yo.lib.gl.animals.horse.script;

import display.LocationRecord;

import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.script.Category;

import yo.lib.gl.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {
	
	private LocationRecord myTrackScript;
	private FinishCallback onSubScriptFinish =  (finished) -> startTrack();
	/**
	 * Ignores a track finish that arrives after this script has stopped running.
	 */
	private FinishCallback onTrackScriptFinish =  (finished) -> {
		if(!isRunning) {
			return;
		}
		finish();
	};

	public int direction = 3; // 4 - head down, 3 - head up
	
	
	public HorseHeadScript(Horse horse) {
		super(horse);
	}
	
	private void startTrack() {
		Horse horse = getHorse();
		// Throws with the horse's current script in the message when the horse is already
		// disposed.
		if(horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		}
		MovieClipPlayer player = getHorse().getTrackStack().createPlayer(Horse.HEAD_DOWN);
		if(direction == 4) {
			// The clip's first frame has the head up; reversed true steps it forward (see
			// MovieClipPlayer.tick), so direction 4 lowers the head and 3 raises it.
			player.setReversed(true);
		}
		else {
			player.setReversed(false);
		}
		myTrackScript = new LocationRecord(player);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doFinish () {
		if(myTrackScript != null) {
			myTrackScript.cancel();
		}
		// A cancel leaves headDown unchanged and fires no control point.
		if(isCancelled) {
			return;
		}
		Horse horse = getHorse();
		horse.headDown = direction == 4;
		horse.controlPoint();
	}

	@Override
	protected void doPlay (boolean isPlay) {
		if(myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
		}
	}

	@Override
	protected void doStart () {
		Horse horse = getHorse();
		// When the head is already in the wanted position, the script finishes at once, which
		// still updates headDown and fires controlPoint.
		if(horse.headDown == (direction == 4)) {
			finish();
			return;
		}
		Category category = new Category();
		if(horse.firstLeg != 0) {
			category.add(new HorseStopScript(horse));
		}
		if(category.size() != 0) {
			runSubScript(category, onSubScriptFinish);
		}
		else {
			startTrack();
		}
	}
}
