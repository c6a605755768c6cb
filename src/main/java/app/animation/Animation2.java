/*
 * Base for progress-driven animations: animate maps the value through the optional interpolator,
 * or leaves it unchanged when none is set, then calls applyValue.
 */
package app.animation;

import android.view.animation.Interpolator;

public abstract class Animation2 {
   protected Interpolator interpolator;

   protected abstract void applyValue(float value);

   public void animate(float value) {
      Interpolator i = this.interpolator;
      float interpolated;
      if (i == null) {
         interpolated = value;
      } else {
         interpolated = i.getInterpolation(value);
      }

      this.applyValue(interpolated);
   }
}
