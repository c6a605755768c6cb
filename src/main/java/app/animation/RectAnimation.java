/*
 * Animates an object's x, y, width and height in step, feeding one interpolated progress value to
 * four reflective float properties.
 */
package app.animation;

public class RectAnimation extends Animation2 {
   private FloatProperty xAnimator;
   private FloatProperty yAnimator;
   private FloatProperty widthAnimator;
   private FloatProperty heightAnimator;

   /**
    * Each property reads its start from the target's matching getter here, so the target needs a
    * getter and setter for all four names.
    */
   public RectAnimation(Object target) {
      this.xAnimator = new FloatProperty(target, "x");
      this.yAnimator = new FloatProperty(target, "y");
      this.widthAnimator = new FloatProperty(target, "width");
      this.heightAnimator = new FloatProperty(target, "height");
   }

   @Override
   protected void applyValue(float value) {
      this.xAnimator.animate(value);
      this.yAnimator.animate(value);
      this.widthAnimator.animate(value);
      this.heightAnimator.animate(value);
   }

   /**
    * Only the ends change here; the starts stay at the values read at construction unless
    * setStartRect is called.
    */
   public void setEndRect(float x, float y, float width, float height) {
      this.xAnimator.setEnd(x);
      this.yAnimator.setEnd(y);
      this.widthAnimator.setEnd(width);
      this.heightAnimator.setEnd(height);
   }

   public void setStartRect(float x, float y, float width, float height) {
      this.xAnimator.setStart(x);
      this.yAnimator.setStart(y);
      this.widthAnimator.setStart(width);
      this.heightAnimator.setStart(height);
   }
}
