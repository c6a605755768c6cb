/*
 * Builds the city landscape from lights, car lights, downtown and building parts, then on start
 * adds a balloons part whose ground level is 796 times the vector scale, e.g. 1592 at scale 2.
 */
package app.building.windows;

import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CityLandscape extends LandscapePart {
    public CityLandscape() {
        super("city_mc");
        add(new LightsPart("tvTower_mc"));
        add(new LightsPart("radioTower_mc"));
        add(new CarLights());
        add(new DowntownLandscape());
        add(new OzerkiBuilding());
        add(new KupchinoBuilding());
    }

    @Override
    protected void doStart() {
        BalloonsPart part = new BalloonsPart("balloons_mc", "kupchino_mc");
        part.setGroundLevel(getVectorScale() * 796.0F);
        add(part);
    }

}
