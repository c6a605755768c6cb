/*
 * Loads a tree from the "landscape/share/newyearTree" sprite tree, builds "NewyearTreeSymbol", and
 * wraps it in a NewyearTree. Content is needed while precipitation reports garlands as visible. It
 * is re-evaluated on garlandsVisibleEvent, which is listened to only while attached, and on deltas
 * with all or dayChanged. Play state is forwarded to the tree, and the tree is disposed before its
 * content is removed.
 */
package yo.lib.gl.effects.newyearTree;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

public class NewyearTreePart extends SpriteTreePart {
    private NewyearTree myTree;
    public NewyearTreePart(float distance, String name, String aNearestTagName) {
        super("landscape/share/newyearTree", name, aNearestTagName);
        setDistance(distance);
    }

    @Override
    protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
        // A missing symbol yields null from this method.
        DisplayObjectContainer ob = (DisplayObjectContainer)spriteTree.buildByKey("NewyearTreeSymbol");
        if(ob == null) return null;
        myTree = new NewyearTree(getView(), ob);
        ob.setScaleX(scale);
        ob.setScaleY(scale);
        // Set after construction, so the tree's distance stays NaN until this line.
        myTree.distance = getDistance();

        // Syncs the new tree with the part's current play state.
        myTree.setPlay(isPlay());

        return ob;
    }

    @Override
    protected boolean doNeedContent() {
        return getContext().precipitation.isGarlandsVisible();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta deltas) {
        boolean lightChanged = deltas.all || deltas.dayChanged;
        if(lightChanged) updateContent();
    }

    @Override
    protected void doBeforeRemoveContent() {
        // Unhooks the tree's context and garland listeners before its container is removed.
        myTree.dispose();
        myTree = null;
    }

    @Override
    protected void doPlay(boolean value) {
        // Play changes that arrive while no content exists are ignored; the next tree picks up
        // isPlay() when it is created.
        if(myTree == null) return;
        myTree.setPlay(value);

    }

    private EventListener<Object> onGarlandsVisibleChange=(Object e)->{
        updateContent();
    };

    @Override
    protected void doAttach() {
        super.doAttach();
        context.precipitation.garlandsVisibleEvent.add(onGarlandsVisibleChange);
    }

    @Override
    protected void doDetach() {
        context.precipitation.garlandsVisibleEvent.remove(onGarlandsVisibleChange);
        super.doDetach();
    }

    @Override
    protected void doAfterAddContent() {

    }
}
