/*
 * Immutable millisecond duration giving whole minutes and hours, truncated, e.g. 5400000 ms gives
 * 90 minutes and 1 hour.
 */
package app.math;

public final class TimeSpan {
   private final long millis;

   public TimeSpan(long millis) {
      this.millis = millis;
   }

   public final long getMinutes() {
      return this.millis / (long)60000;
   }

   public final long getHours() {
      return this.millis / (long)3600000;
   }
}
