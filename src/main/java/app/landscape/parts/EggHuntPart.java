/*
 * Places one egg actor on the landscape's windmill while the part is attached and disposes it on
 * detach. The actor uses the egg with color id 5 from the context's egg model.
 */
package app.landscape.parts;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

import app.egg.Egg;
import app.egg.EggModel;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class EggHuntPart extends LandscapePart {
    private EggActor myActor;


    @Override
    protected void doAttach() {
        EggModel eggModel = context.eggModel;
        float vectorScale = this.getVectorScale();
        // The container must hold a child named "windMill"; if it is absent this is null and
        // addChild below throws.
        DisplayObjectContainer windmill = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull("windMill");
        int eggColorId = 5;
        Egg egg = eggModel.getEgg(eggColorId);
        EggActor actor = new EggActor(egg, this.getView());
        // The coordinates are in the landscape's vector space, and the scale follows the view's
        // vector scale: at a vector scale of 2 the actor is scaled by 1.3.
        actor.setLandscapeVectorCoordinates(windmill, 277.75F, 903.5F);
        actor.setScale(vectorScale * 0.65F);
        actor.setDistance(200.0F);
        // The actor stays on the windmill until doDetach removes it.
        windmill.addChild(actor);
        myActor = actor;
    }

    @Override
    protected void doDetach() {
        // The null check turns a second detach, or one without an attach, into a no-op.
        if (myActor != null) {
            myActor.dispose();
            myActor = null;
        }
    }
}
