package app.eraser;

/**
 * Preview step set to plain preview mode (the landscape as it will look, before saving).
 */
public class PreviewFragment extends ValdeRoPreviewFragment {
    public PreviewFragment() {
        super("PreviewFragment");
        setMode(Mode.MODE_PREVIEW);
    }
}
