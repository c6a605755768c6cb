/*
 * Colors a pole body by its part distance and shows its light only while the sky color model
 * reports lights on, tinting it with the "light" profile. A missing body is logged and leaves the
 * light untouched.
 */
package airport;

import app.config2.Log2;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class PolePart extends StaticObjectPart {
   public PolePart(float distance, String path) {
      super(path, distance);
   }

   @Override
   protected void doUpdate() {
      boolean night = this.context.skyColorModel.isLightOn();
      DisplayObject light = this.getContainer().getChildByNameOrNull("light_mc");
      DisplayObject body = this.getContainer().getChildByNameOrNull("body_mc");
      if (body == null) {
         Log2.log("Pole body missing, path=" + this.path);
      } else {
         // Distance comes from the value passed to the constructor.
         this.setDistanceColorTransform(body, this.getDistance());
         if (light != null) {
            light.setVisible(night);
            if (night) {
               this.setDistanceColorTransform(light, this.getDistance(), "light");
            }
         }
      }
   }
}
