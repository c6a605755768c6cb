/*
 * Shows the "Angel" sprite from the tree passed to the constructor and keeps it tinted by the
 * landscape light. The tint is applied once on attach and again on each context change that
 * reports everything or a light change.
 */
package app.landscape.content;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;

import app.landscape4.LandscapeDelta;
import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

public class AngelPart extends SpriteTreePart {
    private void updateLight() {
        DisplayObject dob = this.dob;
        // The context writes the "light" tint for distance 225 into the array obtained here, and
        // the following call applies it to the object.
        float[] color = dob.requestColorTransform();
        context.applyColorTransform(color, 225.0f, "light");
        dob.applyColorTransform();
    }

    @Override
    protected void doAfterAddContent() {
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        updateLight();
    }

    @Override
    protected void doBeforeRemoveContent() {
    }

    @Override
    protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
        return (DisplayObjectContainer) spriteTree.buildByKey("Angel");
    }

    @Override
    protected void doDetach() {
        super.doDetach();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta d) {
        // Any other kind of change leaves the current tint untouched.
        if (!d.all && !d.lightChanged) return;
        updateLight();
    }

    @Override
    protected boolean doNeedContent() {
        return true;
    }

    public AngelPart(String tree) {
        super("landscape/town/angel", tree, null);
    }
}
