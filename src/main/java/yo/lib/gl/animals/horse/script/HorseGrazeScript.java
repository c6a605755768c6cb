/*
 * Makes the horse graze. It lowers the head and starts a walk if needed, then loops the left or
 * right graze track chosen by firstLeg. Each end of a loop fires the horse's control point. An
 * optional life delay starts a one-shot timer that only sets a flag. The script then finishes at
 * the next clip end, so grazing stops only at the end of a loop.
 */
package yo.lib.gl.animals.horse.script;

import display.LocationRecord;
import display.LocationRegistry;
import app.datetime.PeriodicTimer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.script.Category;

import yo.lib.gl.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {
	
	private LocationRecord myTrackScript;
	private FinishCallback onSubScriptFinish =  (finished) -> startTrack();
	private MovieClipPlayer.PlaybackListener handleClipEnd = new MovieClipPlayer.PlaybackListener() {
		@Override
		public void onEvent(MovieClipPlayer player) {
			if(myIsLifeOver) {
				finish();
			}
			else {
				getHorse().controlPoint();
			}
		}
		
	};
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			myIsLifeOver = true;
		}
	};
	private long myLifeDelaySec;
	private boolean myIsLifeOver;
	private PeriodicTimer myTimer;
	
	public HorseGrazeScript(Horse horse) {
		super(horse);
		// A value of -1 sets no life limit, and the graze loop then runs until the script is
		// finished by other code.
		myLifeDelaySec = -1;
		myIsLifeOver = false;
	}
	
	private void startTrack() {
		String trackName = getHorse().firstLeg == 1 ? Horse.GRAZE_LEFT : Horse.GRAZE_RIGHT;
		LocationRegistry trackStack = getHorse().getTrackStack();
		// Throws instead of creating a player on a disposed registry.
		if(trackStack.isDisposed()) {
			throw new IllegalStateException("trackStack is already disposed");
		}
		MovieClipPlayer player = trackStack.createPlayer(trackName);
		myTrackScript = new LocationRecord(player);
		// A loop count of -1 repeats the track without end.
		myTrackScript.setLoopCount(-1);
		myTrackScript.clipEndListener = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		if(myLifeDelaySec != -1) {
			myTimer = new PeriodicTimer(myLifeDelaySec, 1);
			myTimer.events.addListener(tick);
			validateTimer();
		}
	}

	private void validateTimer () {
		if(myTimer == null) {
			return;
		}
		myTimer.setPlay(isPlay());
	}

	@Override
	protected void doFinish () {
		if(myTimer != null) {
			myTimer.dispose();
			myTimer.events.removeListener(tick);
			myTimer = null;
		}
		if(myTrackScript != null) {
			// The listener is detached before cancel, so no further clip end reaches this finished
			// script.
			myTrackScript.clipEndListener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}

	@Override
	protected void doPlay (boolean isPlay) {
		if(myTrackScript == null) {
			return;
		}
		myTrackScript.setPlay(isPlay);
		validateTimer();
	}

	@Override
	protected void doStart () {
		Category category = new Category();
		// With the head up, the horse lowers it (direction 4) and then starts walking. With the
		// head down but the legs at rest (firstLeg 0), it only starts walking.
		if(!getHorse().headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 4;
			category.add(headScript);
			category.add(new HorseStartScript(getHorse()));
		}
		else if(getHorse().firstLeg == 0) {
			category.add(new HorseStartScript(getHorse()));
		}
		if(category.size() != 0) {
			runSubScript(category, onSubScriptFinish);
		}
		else {
			startTrack();
		}
	}

	public void setLifeDelaySec(long value) {
		myLifeDelaySec = value;
	}
}
