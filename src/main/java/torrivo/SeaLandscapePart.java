/*
 * Builds the sea scene on "sea_mc" and the shared tables that its boat parts read. The constructor
 * creates the perspective helper and adds the waves, yacht, cutter and vessel spawners, masts,
 * beacon and three static cliff parts. On attach, one container per channel spec is inserted into
 * the sea container, right below its named obstacle when one is given. Child parts reach these
 * containers and the parallax helper through the getters. Detach removes the containers again.
 */
package torrivo;

import app.config2.DebugFlags;
import app.gl.PerspectiveHelper;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SeaLandscapePart extends LandscapePart {
    public static float parallaxDistance = 800;
    public static float surfaceOffset = 120;
    /**
     * Index 0 tints masts and the beacon light, index 2 tints the beacon body, and each value is
     * also the depth of one "steepN_mc" static part.
     */
    public static final float[] distanceThresholds = {600, 680, 1500};
    public static ChannelSpec[] channelSpecs;
    /**
     * Boats multiply this by the vector scale to get their world y.
     */
    public static float horizonY = 200;

    static {
        ChannelSpec[] specs = new ChannelSpec[4];

        // The last argument names the obstacle each channel container is drawn under; null places
        // the container on top.
        specs[0] = new ChannelSpec(76.3f, 895.3f, 0, 0, 265, 655, null);
        specs[1] = new ChannelSpec(71.3f, 851.3f, 0, 0, 785, 800, "steep1_mc");
        specs[2] = new ChannelSpec(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc");
        specs[3] = new ChannelSpec(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc");

        SeaLandscapePart.channelSpecs = specs;
    }

    private DisplayObjectContainer[] channelContainers;
    private PerspectiveHelper parallax;
    private WaterWavesPart waterPart;
    private YachtSpawner rocksPart;
    private CutterSpawner cutterSpawner;
    private MotorVesselSpawner vesselSpawner;
    private MastsPart mastsPart;
    private BeaconLightPart beaconPart;

    public SeaLandscapePart() {
        super("sea_mc");
        this.parallax = new PerspectiveHelper();
        // Focal distance is surfaceOffset (120), with a base value of 150.
        this.parallax.setFocalDistance(surfaceOffset);
        this.parallax.setBaseValue(150);
        this.setParallaxDistance(parallaxDistance);

        this.waterPart = new WaterWavesPart();
        this.add(this.waterPart);

        this.rocksPart = new YachtSpawner();
        this.add(this.rocksPart);

        this.cutterSpawner = new CutterSpawner();
        this.add(this.cutterSpawner);

        this.vesselSpawner = new MotorVesselSpawner();
        this.add(this.vesselSpawner);

        this.mastsPart = new MastsPart();
        this.add(this.mastsPart);

        this.beaconPart = new BeaconLightPart();
        if (DebugFlags.fixedBeacon) {
            this.beaconPart.setPlay(false);
            // A debug flag fixes the beacon's angle at 350 instead of a random one.
            this.beaconPart.setAngle(350);
        }
        this.add(this.beaconPart);

        int i = 0;
        while (i < distanceThresholds.length) {
            float z = distanceThresholds[i];
            // Adds "steep1_mc" at 600, "steep2_mc" at 680 and "steep3_mc" at 1500.
            this.add(new StaticObjectPart("steep" + (i + 1) + "_mc", z));
            i++;
        }
    }

    public PerspectiveHelper getParallax() {
        return this.parallax;
    }

    public DisplayObjectContainer[] getChannelContainers() {
        return this.channelContainers;
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer container = this.getContainer();
        // Containers are rebuilt on each attach, one per channel spec, so child parts index them
        // by channel.
        this.channelContainers = new DisplayObjectContainer[channelSpecs.length];
        int i = 0;
        while (i < channelSpecs.length) {
            ChannelSpec spec = channelSpecs[i];
            String name = "channel" + (i + 1) + "_mc";
            DisplayObjectContainer channelContainer = new DisplayObjectContainer();
            channelContainer.name = name;
            String containerName = spec.containerName;
            if (containerName != null) {
                DisplayObject obstacle = container.getChildByNameOrNull(containerName);
                int index = container.getChildren().indexOf(obstacle);
                // Inserting at the obstacle's index pushes the obstacle up by one, so boats in the
                // channel draw behind it.
                container.addChildAt(channelContainer, index);
            }
            else {
                container.addChild(channelContainer);
            }
            this.channelContainers[i] = channelContainer;
            i++;
        }
    }

    @Override
    protected void doDetach() {
        int i = 0;
        while (i < this.channelContainers.length) {
            DisplayObjectContainer channelContainer = this.channelContainers[i];
            DisplayObjectContainer parent = channelContainer.parent;
            parent.removeChild(channelContainer);
            i++;
        }
        // An empty array replaces the removed containers until the next attach.
        this.channelContainers = new DisplayObjectContainer[0];
    }
}
