/*
 * Makes each child of every group in the container sway with the wind, and colours it with the
 * landscape light at distance 10. Sticks are built when season content attaches and disposed when
 * it detaches. A DynamicWindModel fed by the landscape context reports speed changes, and each
 * change recomputes one shared force and pushes it to all sticks. A context change either
 * recomputes force, play state and colour or, for light alone, only recolours. Layout pins the
 * container to the bottom of the view, and parallax moves the display object by the view's
 * projected shift at the parallax distance.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import wind.WindMath;
import app.physics.WindSway;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Stage;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class FlowerForegroundPart extends SpriteTreeSeasonBook {
   private static final float DISTANCE = 10.0F;
   /**
    * Runs on each wind model change, and gives every stick the same newly computed force.
    */
   private EventListener<Event> onWindSpeedChange = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         FlowerForegroundPart.this.myWindForce = FlowerForegroundPart.this.computeWindForce();
         int n = FlowerForegroundPart.this.mySticks.size();

         for(int i = 0; i < n; ++i) {
            FlowerForegroundPart.this.mySticks.get(i).setWindForce(FlowerForegroundPart.this.getStickForce());
         }

      }
   };
   /**
    * Measured in vector units. It is multiplied by the vector scale and added to the view height
    * to set the container's y.
    */
   public float vectorVerticalShift = 0.0F;
   private float myWindForce = 0.0F;
   private ArrayList<WindSway> mySticks;
   private ArrayList<Float> myGroupXs;
   private DynamicWindModel myWindModel;
   private float myParallaxDistance = 100.0F;

   public FlowerForegroundPart(String name) {
      super(name);
      this.isLandRole = false;
      this.mySticks = new ArrayList();
      this.myGroupXs = new ArrayList();
      this.myWindModel = new DynamicWindModel();
   }

   private void attachSticks() {
      // Expects two levels: each direct child of the container is cast to a group, and each child
      // of a group becomes one stick. Null children are logged and skipped.
      List<DisplayObject> groups = this.getContainer().getChildren();
      int groupCount = groups.size();

      for(int i0 = 0; i0 < groupCount; ++i0) {
         DisplayObjectContainer group = (DisplayObjectContainer)groups.get(i0);
         List<DisplayObject> sticks = group.getChildren();
         int stickCount = sticks.size();

         for(int i1 = 0; i1 < stickCount; ++i1) {
            DisplayObject dob = group.getChildAt(i1);
            if (dob == null) {
               Log2.error("FlowerForegroundPart.attachSticks()");
            } else {
               WindSway stick = this.createStick(dob);
               this.mySticks.add(stick);
            }
         }
      }

   }

   private float computeWindForce() {
      float windSpeed = this.myWindModel.getSpeed();
      // A NaN speed yields zero force, so NaN never reaches the sticks.
      if (Float.isNaN(windSpeed)) {
         return 0.0F;
      } else {
         return WindMath.computeForce(windSpeed, 1.5F);
      }
   }

   private WindSway createStick(DisplayObject dob) {
      WindSway stick = new WindSway(dob);
      stick.setName(dob.name);
      // The phase is random in [4, 12), for example 8 when Math.random() returns 0.5, so each
      // stick gets its own phase.
      stick.setPhase((float)(Math.random() * 8.0 + 4.0));
      stick.setStiffness(0.9F);
      return stick;
   }

   private void detachSticks() {
      int n = this.mySticks.size();
      WindSway stick = null;

      for(int i = 0; i < n; ++i) {
         stick = this.mySticks.get(i);
         stick.dispose();
      }

      this.mySticks.clear();
   }

   private float getStickForce() {
      return this.myWindForce;
   }

   private void layoutSticks() {
      LandscapeView view = this.getView();
      this.getContainer().setX(0.0F);
      this.getContainer().setY(view.getHeight() + this.vectorVerticalShift * this.getVectorScale());
   }

   private void update() {
      this.myWindForce = this.computeWindForce();
      this.updateSticks();
   }

   private void updateLight() {
      float[] ct = Stage.Companion.getInstance().getV();
      this.context.drawTransform(ct, 10.0F);
      int n = this.mySticks.size();

      for(int i = 0; i < n; ++i) {
         ColorTransforms.apply(this.mySticks.get(i).getColorTarget(), ct);
      }

   }

   private void updateSticks() {
      boolean isPlay = this.isPlay();
      float[] ct = Stage.Companion.getInstance().getV();
      this.context.drawTransform(ct, 10.0F);
      int n = this.mySticks.size();

      for(int i = 0; i < n; ++i) {
         WindSway stick = this.mySticks.get(i);
         stick.setPlay(isPlay);
         // When the part is paused, each stick is reset after its play flag is cleared.
         if (!isPlay) {
            stick.reset();
         }

         stick.setWindForce(this.myWindForce);
         ColorTransforms.apply(stick.getColorTarget(), ct);
      }

   }

   @Override
   protected void doAttach() {
      this.myWindModel.setContext(this.context);
      this.myWindModel.onChange.add((EventListener)this.onWindSpeedChange);
      this.myWindModel.setPlay(this.isPlay());
      super.doAttach();
      this.reflectParallax();
   }

   @Override
   protected void doContentAttach() {
      this.attachSticks();
      this.update();
      this.layout();
   }

   @Override
   protected void doContentDetach() {
      this.detachSticks();
      this.myGroupXs.clear();
   }

   @Override
   protected void doDetach() {
      // Removes the listener added in doAttach.
      this.myWindModel.onChange.remove((EventListener)this.onWindSpeedChange);
      super.doDetach();
   }

   @Override
   protected void doDispose() {
      super.doDispose();
      this.myWindModel.dispose();
      this.myWindModel = null;
   }

   @Override
   protected void doLandscapeContextChange(LandscapeDelta delta) {
      super.doLandscapeContextChange(delta);
      // A weather or full change recomputes force and play state as well as colour, while a
      // light-only change recolours without touching the wind.
      if (!delta.all && !delta.weatherChanged) {
         if (delta.lightChanged) {
            this.updateLight();
         }

      } else {
         this.update();
      }
   }

   @Override
   protected void doLayout() {
      // Layout is skipped until season content is attached.
      if (this.seasonAttached) {
         this.layoutSticks();
      }
   }

   @Override
   protected void doPlay(boolean play) {
      super.doPlay(play);
      int n = this.mySticks.size();

      for(int i = 0; i < n; ++i) {
         this.mySticks.get(i).setPlay(play);
      }

      this.myWindModel.setPlay(play);
   }

   @Override
   protected void doReflectParallax() {
      // With the default parallax distance of 100, the display object moves by the view's shift
      // projected at that depth.
      Matrix2 pt = this.getView().projectShiftAtDistance(this.myParallaxDistance);
      this.dob.setX(pt.x);
      this.dob.setY(pt.y);
   }

   @Override
   public void setParallaxDistance(float value) {
      this.myParallaxDistance = value;
   }
}
