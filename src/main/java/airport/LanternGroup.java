/*
 * Adds five lantern parts, lantern1_mc through lantern5_mc, under lanterns_mc, each at distance
 * 400.
 */
package airport;

public class LanternGroup extends yo.lib.mp.gl.landscape.core.LandscapePart {
   public LanternGroup() {
      super("lanterns_mc");
      byte lampCount = 5;

      for(int i = 1; i <= lampCount; ++i) {
         String name = "lantern" + i + "_mc";
         this.add(new LanternPart(400.0F, name));
      }
   }
}
