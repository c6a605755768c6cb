/*
 * Places two egg actors, built from eggs 0 and 1 of the context's egg model, on the ground_mc
 * container when the part attaches, and disposes of them on detach. The part itself has a parallax
 * distance of 1000.
 */
package landscape.parts;

import app.egg.Egg;
import app.egg.EggModel;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor actor;
    private EggActor actor2;

    public EggHuntPart() {
        super();
       setParallaxDistance(1000f);
    }

    @Override
    protected void doAttach() {
        // Both actors become children of ground_mc and take their positions in its landscape
        // vector coordinates.
        DisplayObjectContainer ground = (DisplayObjectContainer) getContainer().getChildByNameOrNull("ground_mc");
        EggModel eggModel = context.eggModel;
        float scale = getVectorScale();
        Egg egg1 = eggModel.getEgg(0);
        actor = new EggActor(egg1, getView());
        actor.setLandscapeVectorCoordinates(ground, 478.4f, 903.65f);
        // The scale is reduced once and shared by both actors. A vector scale of 2 gives 1.3 for
        // each.
        scale *= 0.65f;
        actor.setScale(scale);
        actor.setRotation((float)Math.PI / 2);
        actor.setDistance(40f);
        ground.addChild(actor);
        Egg egg2 = eggModel.getEgg(1);
        actor2 = new EggActor(egg2, getView());
        actor2.setLandscapeVectorCoordinates(ground, 580, 860);
        actor2.setScale(scale);
        actor2.setRotation(0);
        actor2.setDistance(1000f);
        ground.addChild(actor2);
    }

    @Override
    protected void doDetach() {
        // actor and actor2 are assigned together in doAttach, so checking actor alone covers both.
        if (actor != null) {
            actor.dispose();
            actor2.dispose();
            actor = null;
            actor2 = null;
        }
    }

}
