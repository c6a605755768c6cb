/*
 * Builds static sign parts from a distance table, skipping entries whose distance is zero.
 */
package airport;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SignGroup extends yo.lib.mp.gl.landscape.core.LandscapePart {
   /**
    * Index i maps to sign i+1; index 1 gives sign2_mc at 20, while signs 1, 3 and 4 are skipped,
    * leaving five signs.
    */
   private static final float[] signDistances = new float[]{0.0F, 20.0F, 0.0F, 0.0F, 100.0F, 100.0F, 100.0F, 100.0F};

   public SignGroup() {
      for(int i = 0; i < signDistances.length; ++i) {
         float distance = signDistances[i];
         // A zero distance means the sign is not added.
         if (distance != 0.0F) {
            String name = "sign" + (i + 1) + "_mc";
            this.add(new StaticObjectPart(name, distance));
         }
      }
   }
}
