package display;

import rs.lib.mp.pixi.SubTextureMovieClip;

/**
 * A set of movie clips shared by the figures that show them, counted by references: each figure
 * releases its reference when it goes; dispose() frees the clips.
 */
public class MovieClipSource {

    public interface Callback {
        void onReady(MovieClipSource source);
    }

    private SubTextureMovieClip[] myMovieClips;
    private int myRefCount;
    private boolean myIsDisposed;

    public MovieClipSource(SubTextureMovieClip[] movieClips) {
        myMovieClips = movieClips;
    }

    public SubTextureMovieClip[] getMovieClips() {
        return myMovieClips;
    }

    public void retain() {
        myRefCount++;
    }

    public void release() {
        if (myRefCount > 0) myRefCount--;
    }

    public int getRefCount() {
        return myRefCount;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        if (myMovieClips != null) {
            for (SubTextureMovieClip clip : myMovieClips) {
                if (!clip.isDisposed()) clip.dispose();
            }
        }
        myMovieClips = null;
    }
}
