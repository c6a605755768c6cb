/*
 * Places an egg actor in the landscape's "secondLine" container on attach, using egg 6 from the
 * context's egg model, at fixed vector coordinates, 0.65 of the vector scale and distance 310.
 * Adding at index 0 draws it behind the container's other children, and detach disposes it.
 */
package app.landscape.content;

import rs.lib.mp.pixi.DisplayObjectContainer;

import app.egg.Egg;
import app.egg.EggModel;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntLandscape extends LandscapePart {

    private EggActor eggActor;

    public EggHuntLandscape() {
        super();
    }

    @Override
    protected void doAttach() {

        EggModel eggModel = context.eggModel;

        float scale = getVectorScale();

        DisplayObjectContainer container = (DisplayObjectContainer) getContainer().getChildByNameOrNull("secondLine");

        Egg egg = eggModel.getEgg(6);
        eggActor = new EggActor(egg, getView());
        eggActor.setLandscapeVectorCoordinates(container, 679.85f, 850.6f);
        eggActor.setScale(scale * 0.65f);
        eggActor.setDistance(310);
        container.addChildAt(eggActor, 0);
    }

    @Override
    protected void doDetach() {
        // The null check lets detach run even when attach did not create the actor.
        if (eggActor != null) {
            eggActor.dispose();
            eggActor = null;
        }
    }
}
