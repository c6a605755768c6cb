/*
 * Plays a movie clip player as a script. doStart resets the pass count, loops playback when more
 * than one pass is wanted, hooks its end listener and lets the timer follow the play state. Each
 * clip end counts a pass and goes on to clipEndListener. doFinish unhooks the listener and stops
 * the player.
 */
package display;

import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.script.Script;

/**
 * A script that plays one track (a movie clip player) from its start frame to its end frame,
 * loopCount times (-1: without end), and finishes after the last pass. clipEndListener hears
 * every end of the clip.
 */
public class LocationRecord extends Script {
    private final MovieClipPlayer myPlayer;
    private int myLoopCount = 1;
    private int myPassCount;

    public MovieClipPlayer.PlaybackListener clipEndListener;

    private final MovieClipPlayer.PlaybackListener onClipEnd = new MovieClipPlayer.PlaybackListener() {
        @Override
        public void onEvent(MovieClipPlayer player) {
            if (!isRunning) return;
            myPassCount++;
            MovieClipPlayer.PlaybackListener listener = clipEndListener;
            if (listener != null) listener.onEvent(player);
            // The outside listener may have ended the script.
            if (!isRunning) return;
            // With loopCount 3 the third end finishes the script. With 0 the first end does, since
            // 1 >= 0. With -1 it never finishes here.
            if (myLoopCount != -1 && myPassCount >= myLoopCount) {
                finish();
            }
        }
    };

    public LocationRecord(MovieClipPlayer player) {
        myPlayer = player;
    }

    public MovieClipPlayer getPlayer() {
        return myPlayer;
    }

    public void setLoopCount(int value) {
        myLoopCount = value;
    }

    public int getLoopCount() {
        return myLoopCount;
    }

    @Override
    protected void doStart() {
        myPassCount = 0;
        myPlayer.setLoopPlayback(myLoopCount == -1 || myLoopCount > 1);
        myPlayer.listener = onClipEnd;
        if (myPlayer.getReversed()) {
            myPlayer.gotoStartFrame();
        } else {
            myPlayer.gotoLastFrame();
        }
        myPlayer.setTimerActive(isPlay());
    }

    @Override
    protected void doPlay(boolean play) {
        myPlayer.setTimerActive(play);
    }

    @Override
    protected void doFinish() {
        // A listener set on the player by someone else stays in place.
        if (myPlayer.listener == onClipEnd) myPlayer.listener = null;
        myPlayer.setTimerActive(false);
    }
}
