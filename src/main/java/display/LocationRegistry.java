package display;

import animation.LocationStack;
import rs.lib.mp.pixi.MovieClip;

/**
 * The track stack of a horse or cow: one named clip per track (walk, turn, graze...).
 */
public class LocationRegistry extends LocationStack {
    public LocationRegistry(MovieClip[] clips) {
        super(clips);
    }
}
