package yo.lib.gl.effects.building;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BuildingLights;

/**
 * A building of a city landscape: its body on the display tree and the window lights laid over
 * it. The lights go into the body's parent, just above the body and at its position, so window
 * coordinates are relative to the body. A null body leaves the lights off the display tree.
 */
public class Building {
    public DisplayObject dob;
    public BuildingLights lights;

    public Building(DisplayObject dob, BuildingLights lights) {
        this.dob = dob;
        this.lights = lights;
        if (dob == null) return;
        DisplayObjectContainer parent = dob.parent;
        if (parent == null) return;
        lights.setX(dob.getX());
        lights.setY(dob.getY());
        int index = parent.getChildren().indexOf(dob);
        parent.addChildAt(lights, index + 1);
    }

    /**
     * Takes the lights off the display tree and releases them; the body stays with its landscape.
     */
    public void dispose() {
        if (lights == null) return;
        if (lights.parent != null) lights.parent.removeChild(lights);
        lights.dispose();
        lights = null;
    }
}
