/*
 * A ValdeRoPreviewFragment preset to horizon-level mode from construction.
 */
package app.eraser;

public class HorizonLevelFragment extends ValdeRoPreviewFragment {
    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(Mode.MODE_HORIZON_LEVEL);
    }
}
