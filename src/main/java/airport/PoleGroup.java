/*
 * Adds four pole parts, pole2_mc through pole5_mc, under poles_mc, each at distance 400.
 */
package airport;

public class PoleGroup extends yo.lib.mp.gl.landscape.core.LandscapePart {
   public PoleGroup() {
      super("poles_mc");
      byte poleCount = 5;

      // Poles are numbered from 2.
      for(int i = 2; i <= poleCount; ++i) {
         String name = "pole" + i + "_mc";
         this.add(new PolePart(400.0F, name));
      }
   }
}
