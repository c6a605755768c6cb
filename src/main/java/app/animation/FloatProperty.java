/*
 * Animates one float property of an object through reflective getter and setter calls, mapping
 * progress linearly from start to end.
 */
package app.animation;

import java.lang.reflect.InvocationTargetException;

import app.config2.Log2;

public class FloatProperty extends ReflectiveProperty {
   private float start = 0.0F;
   private float end = 1.0F;

   /**
    * Start defaults to the target's current value from the getter; a failed call is only logged,
    * leaving start at 0.
    */
   public FloatProperty(Object target, String propertyName) {
      super(target, propertyName, Float.class);

      try {
         this.setStart((float)this.getter.invoke(target));
      } catch (IllegalAccessException e) {
         Log2.logException(e);
      } catch (InvocationTargetException e) {
         Log2.logException(e);
      }
   }

   @Override
   protected void applyValue(float value) {
      // Linear mix, e.g. start 10, end 30 and value 0.5 give 10 + 20 * 0.5 = 20; values outside
      // 0..1 extrapolate.
      float vf = this.start + (this.end - this.start) * value;
      this.args[0] = vf;

      try {
         this.setter.invoke(this.target, this.args);
      } catch (IllegalAccessException e) {
         Log2.logException(e);
      } catch (InvocationTargetException e) {
         Log2.logException(e);
      }
   }

   public void setEnd(float value) {
      if (this.end == value) {
      } else {
         this.end = value;
      }
   }

   public void setStart(float value) {
      if (this.start == value) {
      } else {
         this.start = value;
      }
   }
}
