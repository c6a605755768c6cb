/*
 * Colors a beacon by distance: grass and body use the "ground" profile. Its light is shown only
 * when the sky color model reports lights on, and it is then tinted with the "light" profile.
 * Missing grass, beacon or light children are skipped.
 */
package airport;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class BeaconPart extends StaticObjectPart {
   public BeaconPart(String path, float distance) {
      super(path, distance);
   }

   @Override
   protected void doUpdate() {
      // Lights on in the sky color model is treated as night here.
      boolean night = this.context.skyColorModel.isLightOn();
      DisplayObjectContainer container = this.getContainer();
      TextureQuad grass = (TextureQuad) container.getChildByNameOrNull("grass_mc");
      if (grass != null) {
         this.setDistanceColorTransform(grass, this.getDistance(), "ground");
      }

      DisplayObjectContainer beacon = (DisplayObjectContainer) container.getChildByNameOrNull("beacon_mc");
      if (beacon != null) {
         DisplayObject body = beacon.getChildByNameOrNull("body_mc");
         this.setDistanceColorTransform(body, this.getDistance(), "ground");
         TextureQuad light = (TextureQuad) beacon.getChildByNameOrNull("light_mc");
         if (light != null) {
            // Visibility is reset on every update, so the light turns off again once lights go
            // off.
            light.setVisible(night);
         }

         // Light tinting applies at night when light_mc exists.
         if (night && light != null) {
            // At night the light is tinted with the "light" profile.
            this.setDistanceColorTransform(light, this.getDistance(), "light");
         }
      }
   }
}
