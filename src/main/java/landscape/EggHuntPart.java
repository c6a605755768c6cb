/*
 * While attached, places one actor for egg 4 of the context's egg model among the right water
 * stones, and disposes it on detach.
 */
package landscape;

import app.egg.Egg;
import app.egg.EggModel;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor eggActor;

    @Override
    protected void doAttach() {
        EggModel eggModel = this.context.light;
        float scale = this.getVectorScale();
        // Requires the landscape container to have a rightWaterStones_mc child; otherwise
        // container is null and addChild fails.
        DisplayObjectContainer container = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("rightWaterStones_mc");

        Egg egg = eggModel.getEgg(4);
        eggActor = new EggActor(egg, this.getView());
        eggActor.setLandscapeVectorCoordinates(container, 322.0F, 865.95F);
        eggActor.setScale(scale * 0.95F);
        eggActor.setDistance(200.0F);
        container.addChild(eggActor);
    }

    @Override
    protected void doDetach() {
        if (eggActor != null) {
            eggActor.dispose();
            // Cleared so that a later attach starts with a fresh actor.
            eggActor = null;
        }
    }
}
