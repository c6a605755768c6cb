/*
 * Factory that wraps a millisecond count in a new TimeSpan.
 */
package app.math;

public final class TimeSpans {
   public static final TimeSpan of(long ms) {
      return new TimeSpan(ms);
   }
}
