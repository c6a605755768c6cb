/*
 * Assembles the third street-line house group and wires it into the town's movement system. doInit
 * adds the BasketHouse, a lounge bench, a postbox, garden objects and fences with depth values
 * scaled by the vector scale. doStart then registers a gate, the house door location and the bench
 * with welriVex and installs a DoorTraffic routine over them. The public street field must be set
 * before doStart, because the gate reads its z1 and the routine receives it.
 */
package app.town2;

import app.config2.FloatRange;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class StreetHouseGroup3 extends LandscapePart {
    /**
     * Depth in vector units shared by two of the fences and the DoorTraffic routine, so both agree
     * on where the fence line is.
     */
    private static int fenceDepth = 860;
    public BasketHouse house;
    public BenchPart bench;
    public Street street;
    public HouseGateLocation3 gateLocation;
    public DoorLocation doorLocation;
    public DoorTraffic routine;
    private WelriVex welriVex;

    public StreetHouseGroup3(WelriVex welriVex) {
        super(null);
        this.welriVex = welriVex;
    }

    @Override
    protected void doInit() {

        //basket house
        add(house = new BasketHouse("first_line_house_3", 245));
        house.setVisible(getVisible());

        //street things
        float scale = getVectorScale();
        bench = new BenchPart("loungePlace", 245, 2);
        // The lounge place's z and pseudo-z match, 929.0968 vector units; at scale 0.5 that is
        // 464.5484.
        bench.z = 929.0968f * scale;
        bench.setPseudoZ(bench.z);
        bench.seatScreenY = 1106 * scale;
        // Screen x span of the seat, 844 to 873 vector units before scaling.
        bench.screenXRange = new FloatRange(844f * scale, 873f * scale);
        add(bench);
        add(new StaticObjectPart("bush2", 245));
        // The postbox is interactive: tapping it swings its flag with a sound.
        add(new PostboxPart("postbox", 245));
        add(new StaticObjectPart("grill", 245));
        add(new StaticObjectPart("pool", 245));
        add(new StaticObjectPart("thuya4", 245));
        add(new StaticObjectPart("thuya5", 245));
        add(new StaticObjectPart("thuya6", 245));

        float fenceZ = fenceDepth * scale;
        LandscapePart fence6 = new StaticObjectPart("fence6", 245);
        fence6.setPseudoZ(fenceZ);
        add(fence6);

        LandscapePart fence7 = new StaticObjectPart("fence7", 245);
        // Fence7 sits further forward at 974 rather than the shared fence depth.
        fence7.setPseudoZ(974 * scale);
        add(fence7);

        LandscapePart fence8 = new StaticObjectPart("fence8", 245);
        fence8.setPseudoZ(fenceZ);
        add(fence8);

        add(new StaticObjectPart("fence9", 245));
    }

    @Override
    protected void doStart() {
        // The gate is built before the routine exists; its entry scripts read the routine only
        // when requested.
        gateLocation = new HouseGateLocation3(this, "area3");
        welriVex.addGateLocation(gateLocation);

        // Needs house.door, so doInit must have run and the house must have created its door.
        doorLocation = new DoorLocation(welriVex, house.door, "area3.house.door");
        welriVex.addEntranceLocation(doorLocation);

        welriVex.addBench(bench);
        // The routine gets the same scaled fence depth used for the fence pseudo-z values.
        routine = new DoorTraffic(street, bench, doorLocation, gateLocation, fenceDepth * getVectorScale());
        routine.install();
    }
}
