/*
 * Holds an audio level and an enabled flag with plain accessors; level is not range-checked, and
 * the fields start at 0 and false.
 */
package app.comments2;

public final class AudioState {
   private int level;
   private boolean enabled;

   public final int getLevel() {
      return this.level;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean value) {
      this.enabled = value;
   }

   public final void setLevel(int value) {
      this.level = value;
   }
}
