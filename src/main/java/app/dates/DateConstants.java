/*
 * Singleton holding fixed timestamps computed once, when the class loads, by TimeUtils.createTime;
 * the getters only return the stored values, so every caller sees the same numbers.
 */
package app.dates;

import app.datetime.TimeUtils;

public final class DateConstants {
   public static final DateConstants INSTANCE;
   private static final long december2009;
   private static final long january10;
   private static final long january15;
   private static long june2009;

   private DateConstants() {
   }

   public final long getJune2009() {
      return june2009;
   }

   public final long getDecember2009() {
      return december2009;
   }

   public final long getJanuary15() {
      return january15;
   }

   public final long getJanuary10() {
      return january10;
   }

   static {
      INSTANCE = new DateConstants();
      // Each call passes year, month and day first, e.g. 2010, 1, 15 for the January 15 value.
      december2009 = TimeUtils.createTime(2009, 12, 12, 0, 0, 0, 56, null);
      TimeUtils.createTime(2009, 12, 26, 0, 0, 0, 56, null);
      TimeUtils.createTime(2009, 12, 29, 0, 0, 0, 56, null);
      january10 = TimeUtils.createTime(2010, 1, 10, 0, 0, 0, 56, null);
      january15 = TimeUtils.createTime(2010, 1, 15, 0, 0, 0, 56, null);
      june2009 = TimeUtils.createTime(2009, 6, 1, 0, 0, 0, 56, null);
   }
}
