package display;

import rs.lib.mp.pixi.SubTextureMovieClip;

/**
 * The track clips of one animal role (horse or cow), made from its texture atlas.
 */
public class AnimalSource extends MovieClipSource {
    public AnimalSource(SubTextureMovieClip[] movieClips) {
        super(movieClips);
    }
}
