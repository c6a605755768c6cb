package animation;

import java.util.HashMap;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MovieClip;
import rs.lib.mp.pixi.MovieClipPlayer;

/**
 * A stack of named animation tracks (movie clips) of one actor; exactly one track, the current
 * one, is shown as this container's child. Each track has one player, made on first use.
 */
public class LocationStack extends DisplayObjectContainer {
    private final MovieClip[] myClips;
    private final HashMap<String, MovieClipPlayer> myPlayers = new HashMap<>();
    private MovieClipPlayer myCurrentTrack;

    public LocationStack(MovieClip[] clips) {
        myClips = clips;
    }

    private MovieClip findClip(String name) {
        for (MovieClip clip : myClips) {
            if (name.equals(clip.name)) return clip;
        }
        return null;
    }

    /**
     * The player of the named track, made on first use; null when the stack has no such track.
     */
    public MovieClipPlayer findTrack(String name) {
        MovieClipPlayer player = myPlayers.get(name);
        if (player != null) return player;
        MovieClip clip = findClip(name);
        if (clip == null) return null;
        player = new MovieClipPlayer(clip);
        myPlayers.put(name, player);
        return player;
    }

    /**
     * Makes the player current: the previous track stops and leaves the display, this one is shown.
     */
    public void setCurrentTrack(MovieClipPlayer player) {
        if (myCurrentTrack == player) return;
        MovieClipPlayer old = myCurrentTrack;
        if (old != null) {
            old.setTimerActive(false);
            old.listener = null;
            if (old.getClip().parent == this) removeChild(old.getClip());
        }
        myCurrentTrack = player;
        if (player != null) addChild(player.getClip());
    }

    public MovieClipPlayer getCurrentTrack() {
        return myCurrentTrack;
    }

    /**
     * Shows the named track and returns its player as it was left.
     */
    public MovieClipPlayer switchTrack(String name) {
        MovieClipPlayer player = findTrack(name);
        if (player == null) throw new IllegalArgumentException("track not found, name=" + name);
        setCurrentTrack(player);
        return player;
    }

    public MovieClipPlayer selectTrackByName(String name) {
        return switchTrack(name);
    }

    /**
     * Shows the named track with its player set back to a fresh start: whole clip, played forward
     * once at 30 fps, stopped, no listener. MovieClipPlayer steps forward while reversed is true.
     */
    public MovieClipPlayer createPlayer(String name) {
        MovieClipPlayer player = switchTrack(name);
        player.setTimerActive(false);
        player.listener = null;
        player.setLoopPlayback(false);
        player.setReversed(true);
        player.setFps(30);
        player.setEndFrame(-1);
        player.setStartFrame(1);
        return player;
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        myCurrentTrack = null;
        for (MovieClipPlayer player : myPlayers.values()) {
            player.listener = null;
            player.dispose();
        }
        myPlayers.clear();
        super.dispose();
    }
}
