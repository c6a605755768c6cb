/*
 * Mutable pair of int bounds with value equality; setRange stores both ends as given, with no
 * ordering enforced between them.
 */
package app.config2;

public final class IntRange {
   private int start;
   private int end;

   public IntRange(int start, int end) {
      this.setRange(start, end);
   }

   public final int getEnd() {
      return this.end;
   }

   public final int getStart() {
      return this.start;
   }

   public final void setRange(int start, int end) {
      this.start = start;
      this.end = end;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (other != null && other instanceof IntRange && this.start == ((IntRange)other).start && this.end == ((IntRange)other).end) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // start * 31 + end, e.g. 2..5 gives 67; large values wrap around on overflow, which only
      // changes the hash.
      return this.start * 31 + this.end;
   }

   @Override
   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
