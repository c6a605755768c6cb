/*
 * Assembles the second street-line house group and wires it into the town's movement system.
 * doInit adds the AtticHouse, a bench, fences and a shadow with depth values scaled by the vector
 * scale. doStart then registers a gate, the house door location and the bench with welriVex and
 * installs a DoorTraffic routine over them. The public street field must be set before doStart,
 * because the gate reads its z1 and the routine receives it.
 */
package app.town2;

import app.config2.FloatRange;

import yo.lib.gl.stage.landscape.parts.ShadowPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class StreetHouseGroup2 extends LandscapePart {
    /**
     * Depth in vector units shared by the front fences and the DoorTraffic routine, so both agree
     * on where the fence line is.
     */
    private static int fenceDepth = 860;
    public AtticHouse house;
    public BenchPart bench;
    public Street street;
    public HouseGateLocation2 gateLocation;
    public DoorLocation doorLocation;
    public DoorTraffic routine;
    private WelriVex welriVex;

    public StreetHouseGroup2(WelriVex welriVex) {
        super(null);
        this.welriVex = welriVex;
    }

    @Override
    protected void doInit() {
        float scale = getVectorScale();

        //first house
        add(house = new AtticHouse("first_line_house_2", 245));
        house.setVisible(getVisible());

        //street things
        bench = new BenchPart("bench1", 245, 2);
        // The bench's z and pseudo-z match, 930.0968 vector units; at scale 0.5 that is 465.0484.
        bench.z = 930.0968f * scale;
        bench.setPseudoZ(bench.z);
        bench.seatScreenY = 1101 * scale;
        // Screen x span of the seat, 170 to 190 vector units before scaling.
        bench.screenXRange = new FloatRange(170f * scale, 190f * scale);
        add(bench);

        float fenceZ = fenceDepth * scale;

        LandscapePart fence2 = new StaticObjectPart("fence2", 245);
        fence2.setPseudoZ(fenceZ);
        add(fence2);

        LandscapePart fence3 = new StaticObjectPart("fence3", 245);
        fence3.setPseudoZ(fenceZ);
        add(fence3);

        LandscapePart fence4 = new StaticObjectPart("fence4", 245);
        // Fence4 sits further forward at 974 rather than the shared fence depth.
        fence4.setPseudoZ(974 * scale);
        add(fence4);

        add(new StaticObjectPart("fence5", 245));

        LandscapePart shadow = new ShadowPart("shadow", 245);
        shadow.setPseudoZ(scale * 852);

        add(shadow);
    }

    @Override
    protected void doStart() {
        // The gate is built before the routine exists; its entry scripts read the routine only
        // when requested.
        gateLocation = new HouseGateLocation2(this, "area2");
        welriVex.addGateLocation(gateLocation);

        // Needs house.door, so doInit must have run and the house must have created its door.
        doorLocation = new DoorLocation(welriVex, house.door, "area2.house.door");
        welriVex.addEntranceLocation(doorLocation);

        welriVex.addBench(bench);
        // The routine gets the same scaled fence depth used for the fence pseudo-z values.
        routine = new DoorTraffic(street, bench, doorLocation, gateLocation, fenceDepth * getVectorScale());
        routine.install();
    }
}
