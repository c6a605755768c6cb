/*
 * Moves an object's x and y together: one progress value, after this animation's own interpolator,
 * drives two reflective float properties whose starts default to the target's current position.
 */
package app.animation;

public class PointAnimation extends Animation2 {
   private FloatProperty xAnimator;
   private FloatProperty yAnimator;

   public PointAnimation(Object target) {
      this.xAnimator = new FloatProperty(target, "x");
      this.yAnimator = new FloatProperty(target, "y");
   }

   @Override
   protected void applyValue(float value) {
      this.xAnimator.animate(value);
      this.yAnimator.animate(value);
   }

   public void setEndPoint(float x, float y) {
      this.xAnimator.setEnd(x);
      this.yAnimator.setEnd(y);
   }

   public void setStartPoint(float x, float y) {
      this.xAnimator.setStart(x);
      this.yAnimator.setStart(y);
   }
}
