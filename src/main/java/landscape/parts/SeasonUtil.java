/*
 * Maps the context's current season id to a surface type for color transforms. Winter gives
 * "snow", and any other id, null included, gives "ground".
 */
package landscape.parts;

import app.landscape4.LandscapeContext;

public class SeasonUtil {
    public static String getSurfaceType(LandscapeContext context) {
        String season = context.getMomentDay().getSeasonId();
        String surfaceType;
        if ("winter".equals(season)) {
            surfaceType = "snow";
        } else {
            surfaceType = "ground";
        }
        return surfaceType;
    }
}
