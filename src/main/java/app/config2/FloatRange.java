/*
 * Mutable float interval that can be reset after construction and gives its midpoint and a random
 * value inside it, with value equality on both ends.
 */
package app.config2;

public final class FloatRange {
   private float start;
   private float end;

   public FloatRange(float start, float end) {
      this.setRange(start, end);
   }

   public final float getMidpoint() {
      // Half the span is added to start, e.g. 2..6 gives 2 + 4/2 = 4; a reversed range such as
      // 6..2 also gives 4.
      return this.start + (this.end - this.start) / (float)2;
   }

   public final float getEnd() {
      return this.end;
   }

   public final float getStart() {
      return this.start;
   }

   /**
    * Scales a value drawn by kotlin.random.Random into the span from start, e.g. 0.25 over 2..6 gives 3.
    */
   public final float randomValue() {
      return this.start + kotlin.random.Random.Default.nextFloat() * (this.end - this.start);
   }

   public final void setRange(float start, float end) {
      this.start = start;
      // A NaN end is replaced by start, so the range collapses to a single point; a NaN start is
      // stored as given.
      if (Float.isNaN(end)) {
         end = start;
      }

      this.end = end;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      // Both ends are compared with ==, so ranges are equal only when start and end match exactly.
      if (other != null && other instanceof FloatRange && this.start == ((FloatRange)other).start && this.end == ((FloatRange)other).end) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Combines the raw bit patterns of both ends, with start weighted by 31.
      return Float.floatToIntBits(this.start) * 31 + Float.floatToIntBits(this.end);
   }

   @Override
   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
