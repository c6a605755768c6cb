/*
 * Sets up the inherited horse-walking part with distance scale 1.5 and two walking areas at y 865.
 * The left area spans 0 to 320 and is entered from the left; the right area spans 468 to 960 and
 * is entered from the right. The areas are assigned after super.doStart, so they replace whatever
 * it set.
 */
package landscape.parts;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

public class WalkingHorsesPart2 extends WalkingHorsesPart {


    public WalkingHorsesPart2(String name) {
        super(name);
        distanceScale = 1.5f;
    }

    @Override
    protected void doStart() {
        super.doStart();
        ArrayList<HorseWalkingArea> v = new ArrayList<HorseWalkingArea>();
        HorseWalkingArea area;
        area = new HorseWalkingArea();
        area.leftEntrance = true;
        area.rightEntrance = false;
        area.leftBorder = 0;
        area.rightBorder = 320;
        area.y = 865;
        v.add(area);

        area = new HorseWalkingArea();
        area.leftEntrance = false;
        area.rightEntrance = true;
        area.leftBorder = 468;
        area.rightBorder = 960;
        area.y = 865;
        v.add(area);

        areas = v;
    }
}
