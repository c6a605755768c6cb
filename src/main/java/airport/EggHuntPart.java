/*
 * On attach, places egg 3 from the context's egg model as an actor under the beacon1_mc container;
 * on detach, disposes that actor.
 */
package airport;

import app.egg.Egg;
import app.egg.EggModel;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntPart extends LandscapePart {
   private EggActor actor;

   @Override
   protected void doAttach() {
      EggModel m = this.context.light;
      float s = this.getVectorScale();
      DisplayObjectContainer beacon1 = (DisplayObjectContainer)this.getContainer().getChildByNameOrNull("beacon1_mc");
      Egg egg = m.getEgg(3);
      actor = new EggActor(egg, this.getView());
      // Position is given in landscape vector coordinates relative to beacon1.
      actor.setLandscapeVectorCoordinates(beacon1, 308.35F, 926.75F);
      // For example, a vector scale of 2 gives an egg scale of 1.6.
      actor.setScale(s * 0.8F);
      actor.setDistance(50.0F);
      // Index 0 draws the egg behind beacon1's other children.
      beacon1.addChildAt(actor, 0);
   }

   @Override
   protected void doDetach() {
      if (actor != null) {
         actor.dispose();
         // Clearing the field makes a second detach a no-op.
         actor = null;
      }
   }
}
