/*
 * Colors a lantern body by distance, and shows and tints its light only while the sky color model
 * reports lights on. The update runs on attach and again on full or light context changes.
 */
package airport;

import app.config2.Log2;

import rs.lib.mp.pixi.DisplayObject;

import app.landscape4.LandscapeDelta;

public class LanternPart extends yo.lib.mp.gl.landscape.core.LandscapePart {
   /**
    * Default is replaced by the constructor argument.
    */
   private float distance = 100.0F;

   public LanternPart(float distance, String path) {
      super(path);
      this.distance = distance;
   }

   private final void update() {
      boolean night = this.context.skyColorModel.isLightOn();
      DisplayObject light = this.getContainer().getChildByNameOrNull("light_mc");
      DisplayObject body = this.getContainer().getChildByNameOrNull("body_mc");
      if (body == null) {
         // With no body the light is left untouched too, keeping its last visibility.
         Log2.log("Lantern body missing, path=" + this.path);
      } else {
         // The body uses the overload without a profile name, while the light uses "light".
         this.setDistanceColorTransform(body, this.distance);
         if (light != null) {
            light.setVisible(night);
            if (night) {
               this.setDistanceColorTransform(light, this.distance, "light");
            }
         }
      }
   }

   @Override
   protected void doAttach() {
      this.update();
   }

   @Override
   protected void doDetach() {
   }

   @Override
   protected void doLandscapeContextChange(LandscapeDelta delta) {
      // Only full or light changes rerun the update.
      if (delta.all || delta.lightChanged) {
         this.update();
      }
   }
}
