/*
 * Colours a textured quad of ground or snow so that its back edge takes the landscape light at the
 * back distance and its front edge takes the light at the front distance. The quad is either the
 * display object itself or a child of it named "content". update() finds the quad, picks the tag
 * and writes a colour transform for each vertex. It runs on attach when a display object exists,
 * and again when the landscape context reports a full or light change.
 */
package yo.lib.gl.stage.landscape.parts;

import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class AirCoveredPart extends LandscapePart {
    private float myFrontDistance = 0;
    private float myBackDistance = 0;
    /**
     * A value of 1 pairs vertices 0 and 1 with the back edge and vertices 2 and 3 with the front
     * edge. Any other value uses vertices 0 and 3 for the back and 1 and 2 for the front.
     */
    public int orientation = 1;
    /**
     * When set, the winter season draws the light with the "snow" tag instead of "ground".
     */
    public boolean snowInWinter = false;

    public AirCoveredPart(String name, float frontDistance, float backDistance) {
        super(name);
        // The part's own distance is the back distance, not the front one.
        setDistance(backDistance);
        myFrontDistance = frontDistance;
        myBackDistance = backDistance;
    }

    private void update() {
        TextureQuad mySkySheet;
        if (!(dob instanceof TextureQuad)) {
            mySkySheet = (TextureQuad)((DisplayObjectContainer)this.dob).getChildByNameOrNull("content");
        } else {
            if (!(dob instanceof TextureQuad)) Log2.error("unexpected dob type");
            mySkySheet = (TextureQuad)dob;
        }

        TextureQuad image = mySkySheet;
        // When no quad is found, the display object is logged and the vertex colours are left
        // unchanged.
        if (image == null) {
            Log2.error("dob instanceof not Image, dob=" + dob);
            if (dob != null) Log2.error("dob name=" + dob.name);
            return;
        }

        String season = getContext().getMomentDay().getSeasonId();
        String seasonDependentLayer;
        if (snowInWinter && Assertions.isEqual(season, "winter")) {
            seasonDependentLayer = "snow";
        } else {
            seasonDependentLayer = "ground";
        }

        // vertices of the back edge take the colour at the back distance
        float[] ct = Stage.Companion.getInstance().getV();
        // ct is one scratch array from the stage, and the front-distance draw below refills it, so
        // the back-edge vertices must be written before that call.
        context.drawTransformWithTag(ct, myBackDistance, seasonDependentLayer);
        if (Assertions.isEqual(orientation, 1)) {
            image.setVertexColorTransform(0, ct);
            image.setVertexColorTransform(1, ct);
        } else {
            image.setVertexColorTransform(0, ct);
            image.setVertexColorTransform(3, ct);
        }

        // vertices of the front edge take the colour at the front distance
        context.drawTransformWithTag(ct, myFrontDistance, seasonDependentLayer);
        if (orientation == 1) {
            image.setVertexColorTransform(2, ct);
            image.setVertexColorTransform(3, ct);
        } else {
            image.setVertexColorTransform(1, ct);
            image.setVertexColorTransform(2, ct);
        }
    }

    @Override
    protected void doAttach() {
        if (this.dob == null) return;
        this.update();
    }

    @Override
    protected void doDetach() {

    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.lightChanged) this.update();
    }
}
