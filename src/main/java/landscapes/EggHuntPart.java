/*
 * Places one egg actor in the front land's ground while attached and disposes of it on detach.
 * doAttach finds frontLand_mc/ground_mc in the part's container, wraps egg 2 from the context's
 * egg model in an EggActor at fixed vector coordinates, and scales it to 0.65 of the vector scale.
 */
package landscapes;

import app.egg.Egg;
import app.egg.EggModel;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;

import yo.lib.gl.effects.eggHunt.EggActor;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor actor;

    public EggHuntPart() {

    }

    @Override
    protected void doAttach() {
        EggModel eggModel = this.context.eggModel;
        float scale = this.getVectorScale();
        String path = "frontLand_mc/ground_mc";
        DisplayObjectContainer landscape = (DisplayObjectContainer) DisplayObjectUtils.INSTANCE.getChildByPath(this.getContainer(), path);
        Egg egg = eggModel.getEgg(2);
        actor = new EggActor(egg, this.getView());
        actor.setLandscapeVectorCoordinates(landscape, 503.7f, 891.35f);
        actor.setScale(scale * 0.65F);
        actor.setRotation(0);
        actor.setDistance(200);
        // Index 0 puts the actor beneath the ground's other children.
        landscape.addChildAt(actor, 0);

    }

    @Override
    protected void doDetach() {
        if (actor != null) {
            actor.dispose();
            actor = null;
        }
    }
}
