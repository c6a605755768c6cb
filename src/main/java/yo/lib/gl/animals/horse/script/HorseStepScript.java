/*
 * Walks the horse one leg step at a time through the walk clip. doStart switches the horse's track
 * stack to the walk clip, or to its head-down variant, and limits the clip to the frame range of
 * the current leading leg. It then runs the clip's timer at the configured fps. Each time the clip
 * reaches its end, handleClipEnd swaps the leading leg, sets the frame range again, calls
 * controlPoint and onStep, and either restarts the timer or finishes when the step budget is used
 * up. myTrack is shared by start, play and cancel, so it must be set before play or cancel acts on
 * it.
 */
package yo.lib.gl.animals.horse.script;

import animation.LocationStack;

import app.log.Log;

import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.mp.pixi.MovieClipPlayer.PlaybackListener;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	private MovieClipPlayer myTrack;
	public Script.Callback onStep;
	
	/**
	 * Plays the walk clip one leg step at a time; a step count of -1 means endless walking.
	 * @param horse
	 */
	public HorseStepScript (Horse horse) {
		super(horse);
	}
	
	private int myStepCount = -1;
	private int myFps = 30;
	
	public void setFps(int fps) {
		myFps = fps;
	}
	
	public int getFps() {
		return myFps;
	}
	
	public void setStepCount(int n) {
		myStepCount = n;
	}
	
	@Override
	protected void doPlay(boolean value) {
		// myTrack is only assigned in doStart, so a play change arriving while not running is
		// ignored.
		if (!isRunning) return;
		myTrack.setTimerActive(value);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		
		LocationStack stack = horse.getTrackStack();
		
		// A zero count means no step to play, so the script ends at once instead of running a
		// clip.
		if(myStepCount == 0) {
			Log.d("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		
		MovieClipPlayer track = stack.switchTrack(horse.headDown ? "walk_head_down" : "walk");
		updateTrackForFirstLeg(track);
		// The fps is divided by the slowdown factor, for example 30 with a factor of 2 plays at
		// 15.
		track.setFps((int)(myFps / Log.slowdownFactor));
		track.listener = handleClipEnd;
		// The timer follows the current play state, so a paused script starts with a still clip.
		track.setTimerActive(isPlay());
		myTrack = track;
	}
	
	// Called at the end of each step: switches the leading leg and continues with the next step
	private PlaybackListener handleClipEnd = new PlaybackListener() {

		@Override
		public void onEvent(MovieClipPlayer e) {
			Horse h = getHorse();
			// Legs alternate 1, 2, 1 and so on; a firstLeg of 0 becomes 1 here.
			h.firstLeg = h.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(e);
			h.controlPoint();
			// controlPoint or onStep may end the script, and after that the clip must not be
			// restarted.
			if (!isRunning) return;
			
			if (onStep != null) onStep.onEvent(HorseStepScript.this);
			if (!isRunning) return;
			
			if (myStepCount == -1) {
				e.setTimerActive(true);
			} else {
				// With a count of 3, the third clip end brings it to 0 and the script finishes
				// instead of restarting the timer.
				myStepCount--;
				if (myStepCount != 0) {
					e.setTimerActive(true);
				}
				else finish();
			}
		}
		
	};
	
	private void updateTrackForFirstLeg(MovieClipPlayer clip) {
		Horse horse = getHorse();
		// Role 0 splits the clip at half of n: with n = 33, floor(16.5) = 16, so leg 1 plays
		// frames 2 to 16 and leg 2 starts at 17. Role 1 uses fixed ranges, and other roles leave
		// the range unchanged.
		int n = horse.headDown ? 81 : 33;  
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				clip.setStartFrame(2);
				clip.setEndFrame((int)Math.floor(n / 2.0F));
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					clip.setStartFrame(1);
					clip.setEndFrame(52);
				} else {
					clip.setStartFrame(2);
					clip.setEndFrame(23);
				}
			}
		} else {
			if (horse.getRole() == 0) {
				clip.setStartFrame((int)Math.floor(n / 2.0F) + 1);
				clip.setEndFrame(-1);
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					clip.setStartFrame(52);
					clip.setEndFrame(-1);
				} else {
					clip.setStartFrame(24);
					clip.setEndFrame(-1);
				}
			}
		}
	}
	
	@Override
	protected void doCancel() {
		// This expects doStart to have set myTrack.
		myTrack.setTimerActive(false);		
	}

	public MovieClipPlayer getTrack() {
		return myTrack;
	}

}
