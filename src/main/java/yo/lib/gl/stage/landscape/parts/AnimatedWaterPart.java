/*
 * Builds an AnimatedWater on attach and keeps its colour sheet, wave sheet, moon wave sheet and
 * reflection in line with weather, sky light and fog. update() runs the subclass wave hook, places
 * or hides the moon waves, then relights each layer. It is triggered on attach, on full, weather
 * or light context changes, and on sky model change events. The water exists only between doAttach
 * and doDetach, which also subscribe and unsubscribe the sky listener. Temperature drives
 * freezing: below 2 the waves hide, at or below -2 the moon waves hide, and below -2 the sheet is
 * whitened in proportion to the cold.
 */
package yo.lib.gl.stage.landscape.parts;

import app.device2.Assertions;
import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;
import app.math.MathUtils;
import app.sky2.SkyEvent;
import app.sky2.SkyModel;

import rs.lib.android.pixi.GlTexture;
import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.color.ColorOps;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.ColorQuad;

import yo.lib.gl.effects.water.animated.AnimatedWater;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea;
import yo.lib.mp.gl.core.CoreGlView;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class AnimatedWaterPart extends LandscapePart {
   private static final int ICE_COLOR = 16777215;
   protected AnimatedWater myWater;
   /**
    * The delta is cast to SkyEvent, and only events flagged all or changed trigger a full update.
    */
   private EventListener<Event> onSkyChange = (EventListener<Event>)(event) -> {
      SkyEvent skyDelta = (SkyEvent)((DeltaEvent) event).delta;
      if (skyDelta.all || skyDelta.changed) {
         this.update();
      }
   };
   protected boolean myShowMoonWaves = true;
   /**
    * NaN means the reflection is lit at the average of the front and back distances.
    */
   private float myReflectionDistance = Float.NaN;
   private float myFrontDistance = 0.0F;
   private float myBackDistance = 0.0F;
   private Matrix2 myTempPoint = new Matrix2();
   private ColorInterpolator myWindToWaterColorInterpolator = (ColorInterpolator)(new WindToWaterColorInterpolatorForSea());

   public AnimatedWaterPart() {
      this(null, null);
   }

   public AnimatedWaterPart(String id, String name) {
      super(id, name);
   }

   private void update() {
      this.doUpdateWaveSheet();
      this.updateMoonWaveSheet();
      this.updateLight();
   }

   private void updateLight() {
      float temperature = this.context.getWeather().temperature.getValue();
      float windSpeed = this.context.getWindSpeed();
      // Waves and reflection are lit at the middle of the range, while the colour sheet uses each
      // end separately.
      float distance = this.getDistanceAverage();
      this.updateWavesLight(distance, temperature);
      this.updateSheetLight(temperature, windSpeed);
      this.updateReflectionLight(distance, temperature, windSpeed);
   }

   private void updateMoonWaveSheet() {
      SkyModel skyModel;
      WaveSheet moonWaveSheet = this.myWater.getMoonWaveSheet();
      if (moonWaveSheet == null) {
         return;
      } else {
         skyModel = this.getView().getSkyModel();
         if (skyModel == null) {
            return;
         } else {
            // The sun's elevation picks the point: its scaled position when above the horizon,
            // otherwise its scaled point.
            if (this.context.getSkyModel().getSunState().position.elevation > (double)0) {
               skyModel.getScaledSunPosition(this.myTempPoint);
            } else {
               skyModel.getScaledSunPoint(this.myTempPoint);
            }

            DisplayObject displayObject = this.getStage();
            displayObject.localToGlobal(this.myTempPoint, myTempPoint);
            // The occlusion radius is half the overcast level, converted from stage-local to
            // global units to match the point.
            float r = this.getStage().distanceLocalToGlobal(skyModel.getOvercastLevel() / 2.0F);
            float occlusion = this.getView().findShinerOcclusion(this.myTempPoint.x, this.myTempPoint.y, r);
            // A zero occlusion result hides the moon waves before any weather check is made.
            if (occlusion == 0.0F) {
               moonWaveSheet.setVisible(false);
               return;
            }

            ((DisplayObject)this.myWater).globalToLocal(this.myTempPoint, this.myTempPoint);
            float x = this.myTempPoint.x;
            boolean visible = true;
            if (this.context.getWeather().temperature.getValue() <= (double)-2.0F) {
               visible = false;
            }

            String cloudinessState = this.context.getWeather().sky.clouds.getValue();
            // Either "mostlyCloudy" or "overcast" hides the sheet.
            if (Assertions.isEqual(cloudinessState, "mostlyCloudy") || visible && Assertions.isEqual(cloudinessState, "overcast")) {
               visible = false;
            }

            moonWaveSheet.setVisible(visible);
            if (!visible) {
               return;
            } else {
               moonWaveSheet.setX(x);
               this.doUpdateMoonWaveSheet(moonWaveSheet);
               // After the subclass hook, the colour transform is filled with 16777215, the same
               // value as ICE_COLOR, and then flagged as updated.
               ColorUtils.fillColor(moonWaveSheet.ctVector, 16777215, 0);
               moonWaveSheet.ctVectorUpdated();
            }
         }
      }
   }

   private void updateReflectionLight(float distance, float temperature, float windSpeed) {
      float reflectionDistance;
      // XOR with true negates the test, so a reflection distance that has been set wins over the
      // average.
      reflectionDistance = Float.isNaN(this.myReflectionDistance) ^ true ? this.myReflectionDistance : distance;
      float alpha;
      // Below -2 degrees the alpha comes from temperature. Otherwise wind fades the reflection,
      // using the absolute speed, from 1 at speed 4 to 0 at speed 10.
      if (!Float.isNaN(temperature) && temperature < (double)-2.0F) {
         alpha = MathUtils.interpolate(temperature, -10.0F, -2.0F, 0.2F, 0.2F);
      } else {
         alpha = MathUtils.interpolate(Math.abs(windSpeed), 4.0F, 10.0F, 1.0F, 0.0F);
      }

      float[] ct = Stage.Companion.getInstance().getV();
      this.context.drawTransform(ct, reflectionDistance);
      ColorUtils.setAlpha(ct, alpha);
      ColorTransforms.apply(this.myWater.getReflection(), ct);
   }

   private void updateSheetLight(float temperature, float windSpeed) {
      float freezePower;
      if (!Float.isNaN(temperature) && temperature < -2.0F) {
         // Clamps temperature to [-10, -2] and maps it linearly onto 1..0. For example, -6 gives 1
         // - 4/8 = 0.5, and -10 or colder gives 1.
         freezePower = 1.0F - (Math.max(-10.0F, Math.min(-2.0F, temperature)) - -10.0F) / (-2.0F - -10.0F);
      } else {
         freezePower = 0.0F;
      }

      // The base colour depends only on the absolute wind speed, so the sign of the speed has no
      // effect.
      int color = (Integer)this.myWindToWaterColorInterpolator.get(Math.abs(windSpeed));
      if (freezePower != 0.0F) {
         color = ColorOps.mix(color, freezePower, 16777215);
      }

      color = ColorOps.tint(color, ColorUtils.setColor(ColorUtils.createColorTransform(), this.context.skyColorModel.getCurrentColor()));
      int fogColor = this.context.fog.getColor();
      if (this.context.ice.isEnabled()) {
         // When ice is enabled, its alpha replaces freezePower, and the fog colour is mixed toward
         // the same value by that amount.
         freezePower = this.context.ice.getAlpha();
         color = ColorOps.mix(color, freezePower, 16777215);
         fogColor = ColorOps.mix(fogColor, freezePower, 16777215);
      }

      // The front and back colours each mix in fog by the fog alpha at their own distance. Back
      // goes to vertices 0 and 1, front goes to vertices 2 and 3.
      int color1 = ColorOps.mix(color, this.context.fog.getFogAlpha(this.myFrontDistance), fogColor);
      int color2 = ColorOps.mix(color, this.context.fog.getFogAlpha(this.myBackDistance), fogColor);
      ColorQuad sheet = this.myWater.getColorSheet();
      sheet.setVertexColor(0, color2);
      sheet.setVertexColor(1, color2);
      sheet.setVertexColor(2, color1);
      sheet.setVertexColor(3, color1);
   }

   private void updateWavesLight(float distance, float temperature) {
      WaveSheet waveSheet = this.myWater.getWaveSheet();
      if (waveSheet == null) {
         return;
      } else {
         // In winter the wave light is drawn with the "snow" tag.
         String seasonDependentLayer = Assertions.isEqual(this.context.getMomentDay().getSeasonId(), "winter") ? "snow" : "ground";
         this.context.drawTransformWithTag(this.myWater.getWaveSheet().ctVector, distance, seasonDependentLayer);
         boolean visible = true;
         // Waves hide below 2 degrees, and a NaN temperature leaves them visible. The transform is
         // already written above but is flagged as updated only when visible.
         if (!Float.isNaN(temperature) && temperature < (double)2.0F) {
            visible = false;
         }

         this.myWater.getWaveSheet().setVisible(visible);
         if (!visible) {
            return;
         } else {
            this.myWater.getWaveSheet().ctVectorUpdated();
         }
      }
   }

   public WaveSheet createMoonWaveSheetFromSource(WaveSheet source) {
      // The moon sheet draws from the core texture atlas. Its wave scale, period, shift, eye
      // height, focal length, depth range and density are copied from source so that both sheets
      // share the same geometry.
      GlTexture texture = (GlTexture)CoreGlView.getThreadInstance().getCoreTexturesRepo().getAtlas().getTexture();
      WaveSheet sheet = new WaveSheet(texture);
      sheet.name = "moonWaves_mc";
      sheet.setWaveIdentityScale(source.getWaveIdentityScale());
      sheet.periodMs = source.periodMs;
      sheet.waveShiftXDiameter = source.waveShiftXDiameter;
      sheet.setEyeY(source.getEyeY());
      sheet.setFocalLength(source.getFocalLength());
      sheet.setFrontZ(source.getFrontZ());
      sheet.setBackZ(source.getBackZ());
      sheet.setDensity(source.getDensity());
      return sheet;
   }

   @Override
   protected void doAttach() {
      this.myWater = new AnimatedWater();
      ((DisplayObject)this.myWater).name = "water_mc";
      // Subclasses configure the water here, before it joins the container and gets its first
      // update.
      this.doInitWater();
      this.getContainer().addChild(this.myWater);
      this.update();
      // Play state is applied after the first update.
      this.myWater.setPlay(this.isPlay());
      SkyModel skyModel = this.getView().getSkyModel();
      if (skyModel != null) {
         skyModel.getChangeEvent().add(this.onSkyChange);
      }

   }

   @Override
   protected void doDetach() {
      this.getContainer().removeChild((DisplayObject)this.myWater);
      this.myWater.dispose();
      // From here until the next attach, myWater is null.
      this.myWater = null;
      SkyModel skyModel = this.getView().getSkyModel();
      if (skyModel != null) {
         skyModel.getChangeEvent().remove(this.onSkyChange);
      }

   }

   @Override
   protected void doDispose() {
   }

   protected void doInitWater() {
      /*do nothing*/
   }

   @Override
   protected void doLandscapeContextChange(LandscapeDelta delta) {
      if (delta.all || delta.weatherChanged || delta.lightChanged) {
         this.update();
      }

   }

   @Override
   protected void doPlay(boolean play) {
      this.myWater.setPlay(play);
   }

   @Override
   protected boolean doSpecialEvent(String command) {
      if (Assertions.isEqual(command, "waterSwitchVisible")) {
         this.myWater.setVisible(!this.myWater.isVisible());
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected void doStart() {
   }

   protected void doUpdateMoonWaveSheet(WaveSheet moonWaveSheet) {
   }

   protected void doUpdateWaveSheet() {
   }

   protected float getDistanceAverage() {
      // Returns the midpoint of the range: front 10 and back 30 give 10 + 20/2 = 20.
      return this.myFrontDistance + (this.myBackDistance - this.myFrontDistance) / (float)2;
   }

   public AnimatedWater getWater() {
      return this.myWater;
   }

   protected boolean isNoWaveTemperature() {
      float temperature = this.context.getWeather().temperature.getValue();
      // A NaN temperature counts as not cold.
      return !Float.isNaN(temperature) && temperature < -2.0F;
   }

   /**
    * The values are only stored and take effect on the next update.
    */
   public void setDistanceRange(float frontDistance, float backDistance) {
      this.myFrontDistance = frontDistance;
      this.myBackDistance = backDistance;
   }

   public void setReflectionDistance(float distance) {
      this.myReflectionDistance = distance;
   }

   public void setShowMoonWaves(boolean value) {
      if (this.myShowMoonWaves == value) {
         return;
      }
      this.myShowMoonWaves = value;
   }

   public void setWindToWaterColorInterpolator(ColorInterpolator interpolator) {
      this.myWindToWaterColorInterpolator = interpolator;
   }
}
