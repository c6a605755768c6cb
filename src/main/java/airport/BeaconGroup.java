/*
 * Adds one beacon part per entry of the distance table, named beacon1_mc through beacon17_mc.
 */
package airport;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BeaconGroup extends LandscapePart {
   /**
    * Seventeen distances; index i feeds beacon i+1, for example index 11 gives beacon12_mc at 200.
    */
   private static final float[] beaconDistances = new float[]{20.0F, 20.0F, 50.0F, 50.0F, 50.0F, 50.0F, 20.0F, 20.0F, 50.0F, 50.0F, 50.0F, 200.0F, 200.0F, 200.0F, 200.0F, 200.0F, 200.0F};

   public BeaconGroup() {
      for(int i = 0; i < beaconDistances.length; ++i) {
         float distance = beaconDistances[i];
         String name = "beacon" + (i + 1) + "_mc";
         BeaconPart part = new BeaconPart(name, distance);
         if (i == 0) {
            // Only the first beacon asks for its own container.
            part.wantContainer = true;
         }

         part.interactive = false;
         this.add(part);
      }
   }
}
