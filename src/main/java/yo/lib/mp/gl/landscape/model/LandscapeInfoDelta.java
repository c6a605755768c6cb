package yo.lib.mp.gl.landscape.model;

/**
 * What changed in one LandscapeInfo since its last dispatch. isThreadCopy marks a delta that
 * came from syncing a copy on another thread, so it is not pushed back.
 */
public class LandscapeInfoDelta {
    public final LandscapeInfo info;
    public boolean all;
    public boolean manifest;
    public boolean isThreadCopy;
    /**
     * Set for changes of the info's own data (not only its arrival in a collection).
     */
    public boolean modified;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }

    public void setAll(boolean value) {
        all = value;
    }

    public void setManifest(boolean value) {
        manifest = value;
    }

    /**
     * False for a delta that only announces an info being added to a collection.
     */
    public boolean isModified() {
        return modified || all || manifest;
    }

    public boolean isManifest() {
        return manifest;
    }

    @Override
    public String toString() {
        return "id=" + info.getId() + ", all=" + all + ", manifest=" + manifest + ", threadCopy=" + isThreadCopy;
    }
}
