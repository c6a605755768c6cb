/*
 * Static helpers over integer rotation codes: the opposite of each code and a sign per code.
 */
package app.config2;

public final class RotationUtils {
   public static final RotationUtils INSTANCE = new RotationUtils();

   private RotationUtils() {
   }

   public static final int getOpposite(int rotation) {
      byte result;
      // Codes pair up as 1 with 2 and 3 with 4; any other value, 0 included, maps to 0.
      if (rotation == 1) {
         result = 2;
      } else if (rotation == 2) {
         result = 1;
      } else if (rotation == 3) {
         result = 4;
      } else if (rotation == 4) {
         result = 3;
      } else {
         result = 0;
      }

      return result;
   }

   public static final int getSign(int rotation) {
      byte result;
      // Codes 1 and 3 give -1; 2, 4 and every other value give 1.
      if (rotation != 1 && rotation != 3) {
         result = 1;
      } else {
         result = -1;
      }

      return result;
   }
}
