package app.eraser;

/**
 * Preview step set to pan-and-crop mode.
 */
public class CropPreviewFragment extends ValdeRoPreviewFragment {
    public CropPreviewFragment() {
        super("CropPreviewFragment");
        setMode(Mode.MODE_CROP);
    }
}
