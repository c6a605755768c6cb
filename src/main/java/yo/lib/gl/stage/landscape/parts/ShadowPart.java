/*
 * Tints a shadow display object with the landscape light at the part's distance and fades it as
 * the sky darkens. update() draws the colour transform into the object, then scales a base alpha
 * of 0.72 by the sky colour's HSL luminance: a luminance of 0.7 keeps the full 0.72, and 0.4 maps
 * it to 0.
 */
package yo.lib.gl.stage.landscape.parts;

import app.math.MathUtils;
import app.landscape4.LandscapeContext;

import rs.lib.mp.color.ColorConverter;
import rs.lib.mp.color.Hsl;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import app.landscape4.LandscapeDelta;

public class ShadowPart extends LandscapePart {
   private Hsl myTempHsl = new Hsl();

   public ShadowPart(String id, float distance) {
      super(id);
      this.setDistance(distance);
   }

   private void update() {
      LandscapeContext context = this.context;
      float[] ct = this.dob.requestColorTransform();
      context.drawTransform(ct, this.getDistance());
      this.dob.applyColorTransform();
      float alpha = 0.72F;
      ColorConverter.toHsl(context.skyColorModel.getCurrentColor(), this.myTempHsl);
      float luminance = this.myTempHsl.getLuminance();
      float n = 0.7F;
      float f = 0.4F;
      float r = 1.0F;
      float v = 0.0F;
      alpha *= MathUtils.interpolate(luminance, n, f, r, v);
      this.dob.setAlpha(alpha);
   }

   @Override
   protected void doAttach() {
      this.update();
      ((DisplayObjectContainer)this.dob).setInteractive(false);
   }

   @Override
   protected void doDetach() {
   }

   @Override
   protected void doLandscapeContextChange(LandscapeDelta delta) {
      if (delta.all || delta.lightChanged) {
         this.update();
      }

   }
}
