/*
 * Builds a downtown skyline layer. On attach it finds four building clips in the container by name
 * and gives each a BuildingLights window sheet made of hand-placed window rectangles, all
 * multiplied by the vector scale. It also collects each building's lights, neon and snow sub-clips
 * into lists. update pushes the context's moment, location info and play state to every building's
 * lights and then calls updateLight. updateLight recolors bodies, lights, neon and snow with color
 * transforms filled from the Stage instance's arrays. Context changes pick either a full update or
 * a light-only update, and detach disposes the buildings and replaces all four lists so the next
 * attach starts empty.
 */
package app.building.windows;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import app.alarms.DeviceUtils;
import app.display.TapListener;
import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;

import yo.lib.gl.effects.building.Building;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class DowntownLandscape extends LandscapePart {
    /**
     * Handler given to the TapListener in setupNeon; it ignores the layer's state and delegates to
     * the static openNeonLink.
     */
    private TapListener.TapHandler neonClickListener = event -> openNeonLink(event);
    /**
     * One listener serves the neon clip: setupNeon attaches it and releaseNeon detaches it under
     * the same color-index check.
     */
    private TapListener interactionHelper = new TapListener();
    /**
     * Filled by addBuilding during doAttach, disposed and replaced in doDetach.
     */
    private ArrayList<Building> buildings;
    /**
     * Sub-clips shown only while the sky model reports lights on; filled while building and
     * recolored in updateLight.
     */
    private ArrayList<DisplayObject> lightsObjects;
    private ArrayList<DisplayObject> neonObjects;
    private ArrayList<DisplayObject> snowObjects;

    public DowntownLandscape() {
        super("downtown_mc");
        setParallaxDistance(1000.0f);
        buildings = new ArrayList();
        lightsObjects = new ArrayList();
        neonObjects = new ArrayList();
        snowObjects = new ArrayList();
    }

    /**
     * Registers the building and syncs its lights with the current play state, moment and location
     * info. windowSheet.complete() runs here, so each build method must add all its windows before
     * calling this.
     */
    private void addBuilding(Building building) {
        buildings.add(building);
        BuildingLights bl = building.lights;
        bl.windowSheet.complete();
        bl.setPlay(isPlay());
        bl.setMoment(context.getMoment());
        bl.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
    }

    private void buildDowntown4() {
        DisplayObject dob = getContainer().getChildByNameOrNull("b4_mc");
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer doc = (DisplayObjectContainer) dob;
            setupNeon((DisplayObjectContainer) doc.getChildByNameOrNull("neon_mc"));
            DisplayObject dob2 = doc.getChildByNameOrNull("lights_mc");
            if (dob2 != null) {
                lightsObjects.add(dob2);
            }
            // dob becomes body_mc only when the b4 clip is a container; snow is registered only if
            // the body exists, while lights_mc is registered regardless.
            dob = doc.getChildByNameOrNull("body_mc");
            if (dob != null) {
                dob2 = doc.getChildByNameOrNull("snow_mc");
                if (dob2 != null) {
                    snowObjects.add(dob2);
                }
            }
        }
        // Window coordinates below are in vector units, so each constant is multiplied by scale.
        float scale = getVectorScale();
        BuildingLights bl = new BuildingLights(438);
        BuildingWindowSheet ws = bl.windowSheet;
        bl.name = "Downtown 4";
        ws.name = "Downtown 4";
        bl.type = 2;
        Building building = new Building(dob, bl);
        float w1 = 4.45f * scale;
        float w2 = 4.65f * scale;
        float y = 20.45f * scale;
        // 23 floors, each with ten two-window rooms plus one single-window room, so 11 rooms and
        // 21 windows per floor. The floor step is 8.55, but after floors 19 and 21 it is 7.05.
        // With scale 1, floor 20 sits at 20.45 + 20 × 8.55 − 1.5 = 189.95.
        for (int k = 0; k < 23; k++) {
            // Each increment opens a new room, and both windows of a pair share one random color,
            // so a room lights as a unit.
            ws.currentRoomCount++;
            int c1 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c1, 2.7f * scale, y, w1, w2);
            ws.addWindow(c1, (2.7f * scale) + (5.85f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c2 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c2, 14.4f * scale, y, w1, w2);
            ws.addWindow(c2, (14.4f * scale) + (5.85f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c3 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c3, 26.05f * scale, y, w1, w2);
            ws.addWindow(c3, (26.05f * scale) + (5.85f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c4 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c4, 37.7f * scale, y, w1, w2);
            ws.addWindow(c4, (37.7f * scale) + (5.85f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c5 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c5, 49.35f * scale, y, w1, w2);
            // The fifth room's second window is narrower, 2.65 instead of 4.45.
            ws.addWindow(c5, (49.35f * scale) + (5.85f * scale), y, 2.65f * scale, w2);
            ws.currentRoomCount++;
            int c6 = BlFactory.randomiseBusinessWindowColor();
            // From the sixth room on, the pair spacing is 5.15 rather than 5.85.
            ws.addWindow(c6, 59.45f * scale, y, w1, w2);
            ws.addWindow(c6, (59.45f * scale) + (5.15f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c7 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c7, 70.1f * scale, y, w1, w2);
            ws.addWindow(c7, (70.1f * scale) + (5.15f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c8 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c8, 80.8f * scale, y, w1, w2);
            ws.addWindow(c8, (80.8f * scale) + (5.15f * scale), y, w1, w2);
            ws.currentRoomCount++;
            int c9 = BlFactory.randomiseBusinessWindowColor();
            ws.addWindow(c9, 91.5f * scale, y, w1, w2);
            ws.addWindow(c9, (91.5f * scale) + (5.15f * scale), y, w1, w2);
            ws.currentRoomCount++;
            // The eleventh room has a single window and gets its own color.
            ws.addWindow(BlFactory.randomiseBusinessWindowColor(), 102.15f * scale, y, w1, w2);
            // two of the upper floors sit slightly lower
            if (k == 19 || k == 21) {
                y -= 1.5f * scale;
            }
            y += 8.55f * scale;
        }
        addBuilding(building);
    }

    private void buildDowntown5() {
        DisplayObject dob = getContainer().getChildByNameOrNull("b5_mc");
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer doc = (DisplayObjectContainer) dob;
            dob = doc.getChildByNameOrNull("body_mc");
            if (dob != null) {
                DisplayObject dob2 = doc.getChildByNameOrNull("lights_mc");
                if (dob2 != null) {
                    lightsObjects.add(dob2);
                }
                dob2 = doc.getChildByNameOrNull("snow_mc");
                if (dob2 != null) {
                    snowObjects.add(dob2);
                }
            }
        }
        float scale = getVectorScale();
        BuildingLights bl = new BuildingLights(283);
        BuildingWindowSheet ws = bl.windowSheet;
        bl.name = "Downtown 5";
        ws.name = "Downtown 5";
        bl.type = 2;
        Building building = new Building(dob, bl);
        float w1 = 11.45f * scale;
        float w2 = 7.25f * scale;
        float h = 4.65f * scale;
        float top = 43.7f * scale;
        // 26 floors. On each floor the first room spans five narrow windows plus one wide window,
        // all in color c, and the second room has two wide windows. Floors 0 to 23 add one more
        // two-window room and one single-window room.
        for (int k = 0; k < 26; k++) {
            int c = BlFactory.randomiseBusinessWindowColor();
            ws.currentRoomCount++;
            float y = top + 0.0f;
            float x = 0.0f;
            int i = 0;
            // With scale 1 the five narrow windows start at x = 1.9, 10.85, 19.8, 28.75 and 37.7.
            while (i < 5) {
                ws.addWindow(c, (1.9f * scale) + x, y, w2, h);
                x += 8.95f * scale;
                i++;
            }
            // Still the first room: it reuses c, and no room count is added before it.
            ws.addWindow(c, 46.649998f * scale, y, w1, h);
            c = BlFactory.randomiseBusinessWindowColor();
            ws.currentRoomCount++;
            ws.addWindow(c, 61.65f * scale, y, w1, h);
            ws.addWindow(c, 74.7f * scale, y, w1, h);
            // The top two floors, k = 24 and 25, stop at the window at 74.7, while lower floors
            // extend to 113.85.
            if (k < 24) {
                c = BlFactory.randomiseBusinessWindowColor();
                ws.currentRoomCount++;
                ws.addWindow(c, 87.75f * scale, y, w1, h);
                ws.addWindow(c, 100.8f * scale, y, w1, h);
                int c2 = BlFactory.randomiseBusinessWindowColor();
                ws.currentRoomCount++;
                ws.addWindow(c2, 113.85f * scale, y, w1, h);
            }
            // The compound assignment with a double is narrowed back to float; floor k sits at
            // (43.7 + 7k) × scale.
            top += 7.0d*scale;
        }
        addBuilding(building);
    }

    private void buildDowntown6() {
        DisplayObject dob = getContainer().getChildByNameOrNull("b6_mc");
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer doc = (DisplayObjectContainer) dob;
            // Unlike buildDowntown4 and buildDowntown5, dob stays the b6 container when body_mc is
            // missing. No lights_mc is collected for this building.
            DisplayObject body = doc.getChildByNameOrNull("body_mc");
            if (body != null) {
                DisplayObject dob2 = doc.getChildByNameOrNull("snow_mc");
                if (dob2 != null) {
                    snowObjects.add(dob2);
                }
                dob = body;
            }
        }
        float scale = getVectorScale();
        BuildingLights bl = new BuildingLights(129);
        BuildingWindowSheet ws = bl.windowSheet;
        bl.name = "Downtown 6";
        ws.name = "Downtown 6";
        bl.type = 2;
        Building building = new Building(dob, bl);
        float w1 = 2.9f * scale;
        float w2 = 4.05f * scale;
        float h1 = 9.4f * scale;
        float h2 = 4.65f * scale;
        float y = 7.05f * scale;
        // 11 floors using living and duty colors instead of business ones. The ground floor, k =
        // 0, uses the taller height h1 and skips the three rooms from x = 141.9 onward.
        for (int k = 0; k < 11; k++) {
            float h = k == 0 ? h1 : h2;
            ws.currentRoomCount++;
            int c1 = BlFactory.randomiseLivingWindowColor();
            ws.addWindow(c1, 4.45f * scale, y, w1, h);
            ws.addWindow(c1, 11.1f * scale, y, w1, h);
            ws.currentRoomCount++;
            ws.addWindow(BlFactory.randomiseLivingWindowColor(), 18.45f * scale, y, w1, h);
            ws.currentRoomCount++;
            ws.addWindow(BlFactory.randomiseDutyWindowColor(), 31.05f * scale, y, w1, h);
            ws.currentRoomCount++;
            ws.addWindow(BlFactory.randomiseDutyWindowColor(), 76.35f * scale, y, w2, h);
            ws.currentRoomCount++;
            ws.addWindow(BlFactory.randomiseLivingWindowColor(), 93.95f * scale, y, w2, h);
            ws.currentRoomCount++;
            int c2 = BlFactory.randomiseLivingWindowColor();
            ws.addWindow(c2, 104.25f * scale, y, w2, h);
            ws.addWindow(c2, 113.55f * scale, y, w2, h);
            if (k != 0) {
                ws.currentRoomCount++;
                ws.addWindow(BlFactory.randomiseLivingWindowColor(), 141.9f * scale, y, w2, h);
                ws.currentRoomCount++;
                int c3 = BlFactory.randomiseLivingWindowColor();
                ws.addWindow(c3, 151.0f * scale, y, w2, h);
                ws.addWindow(c3, 159.25f * scale, y, w2, h);
                ws.currentRoomCount++;
                ws.addWindow(BlFactory.randomiseDutyWindowColor(), 170.75f * scale, y, w2, h);
            }
            // After the ground floor, y is reset to 21.65 instead of 7.05 + 9.95 = 17.0. With
            // scale 1, floor 2 then sits at 31.6.
            y += 9.95f * scale;
            if (k == 0) {
                y = 21.65f * scale;
            }
        }
        addBuilding(building);
    }

    private void buildDowntown7() {
        DisplayObject dob = getContainer().getChildByNameOrNull("b7_mc");
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer buildingDoc = (DisplayObjectContainer) dob;
            // The cast requires body_mc, when present, to be a TextureQuad; otherwise it throws
            // ClassCastException.
            TextureQuad body = (TextureQuad) buildingDoc.getChildByNameOrNull("body_mc");
            if (body != null) {
                DisplayObject dob2 = buildingDoc.getChildByNameOrNull("lights_mc");
                if (dob2 != null) {
                    lightsObjects.add(dob2);
                }
                dob2 = buildingDoc.getChildByNameOrNull("snow_mc");
                if (dob2 != null) {
                    snowObjects.add(dob2);
                }
                dob = body;
            }
        }
        float scale = getVectorScale();
        BuildingLights bl = new BuildingLights(254);
        BuildingWindowSheet ws = bl.windowSheet;
        bl.name = "Downtown 7";
        ws.name = "Downtown 7";
        bl.type = 2;
        Building building = new Building(dob, bl);
        float w1 = 6.05f * scale;
        float w2 = 5.7f * scale;
        float h = 4.0f * scale;
        float y = 14.3f * scale;
        // 23 floors, each with four narrow windows 10.2 apart from x = 3.45 and seven wider
        // windows 10.85 apart from x = 49.75. Every window is its own room, so there are 11 rooms
        // per floor.
        for (int j = 0; j < 23; j++) {
            float x = 3.45f * scale;
            // The float comparison is equivalent to i < 4.
            for (int i = 0; ((float) i) < 4.0f; i++) {
                ws.currentRoomCount++;
                ws.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w2, h);
                x += 10.2f * scale;
            }
            x = 49.75f * scale;
            for (int i = 0; ((float) i) < 7.0f; i++) {
                ws.currentRoomCount++;
                ws.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w1, h);
                x += 10.849998f * scale;
            }
            y += 7.0f * scale;
        }
        addBuilding(building);
    }

    /**
     * Adds the clip to the neon list so updateLight recolors it, and makes it interactive. The tap
     * handler is attached only when the context's color index is not 4.
     */
    private void setupNeon(DisplayObjectContainer neonDob) {
        neonObjects.add(neonDob);
        neonDob.setInteractive(true);
        if (context.getColorIndex() != 4) {
            interactionHelper.attach(neonDob, neonClickListener);
        }
    }

    /**
     * Looks the neon clip up again by the path b4_mc then neon_mc, because the neon list holds no
     * reference that is used here.
     */
    private void unbindNeon() {
        releaseNeon((DisplayObjectContainer) ((DisplayObjectContainer) getContainer().getChildByNameOrNull("b4_mc"))
                .getChildByNameOrNull("neon_mc"));
    }

    /**
     * Uses the same color-index test as setupNeon, so detach runs only when attach did, assuming
     * the index has not changed since.
     */
    private void releaseNeon(DisplayObjectContainer neonDob) {
        if (context.getColorIndex() != 4) {
            interactionHelper.detach();
        }
    }

    // tapping the neon sign opens a web page
    private static void openNeonLink(PixiEvent event) {
        // The event is unused, and the link is the same on every tap.
        DeviceUtils.openUrl("http://weather-app.example?ref=airport_neon");
    }

    /**
     * Resyncs every building's lights with the context and play state, then recolors everything
     * through updateLight.
     */
    private void update() {
        for (int i = 0; i < buildings.size(); i++) {
            BuildingLights bl = buildings.get(i).lights;
            bl.setMoment(context.getMoment());
            bl.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
            bl.setPlay(isPlay());
        }
        updateLight();
    }

    /**
     * ct is filled by applyColorTransform with distance 1000, the same value as the parallax
     * distance, and ct2 with the "light" tag at 200. Bodies take ct, and window lights, lights
     * clips and neon take ct2. Lights clips are hidden when the lights are off and recolored only
     * while visible.
     */
    private void updateLight() {
        int i;
        boolean t = context.skyColorModel.isLightOn();
        float[] ct = Stage.Companion.getInstance().getV();
        context.applyColorTransform(ct, 1000.0f);
        float[] ct2 = Stage.Companion.getInstance().getV2();
        context.drawTransformWithTag(ct2, 200.0f, "light");
        for (i = 0; i < buildings.size(); i++) {
            Building building = buildings.get(i);
            ColorTransforms.apply(building.dob, ct);
            building.lights.updateAirColorTransform(ct2);
        }
        for (i = 0; i < lightsObjects.size(); i++) {
            DisplayObject dob = lightsObjects.get(i);
            dob.setVisible(t);
            if (t) {
                ColorTransforms.apply(dob, ct2);
            }
        }
        for (i = 0; i < neonObjects.size(); i++) {
            ColorTransforms.apply(neonObjects.get(i), ct2);
        }
        // This overwrites ct in place with the snow transform, so it must run after the body loop,
        // or bodies would get the snow colors.
        context.drawTransformWithTag(ct, 1000.0f, "snow");
        for (i = 0; i < snowObjects.size(); i++) {
            ColorTransforms.apply(snowObjects.get(i), ct);
        }
    }

    @Override
    protected void doAttach() {
        // This call order sets the order of the buildings list. update follows so the lights and
        // color transforms reflect the context right after building.
        buildDowntown5();
        buildDowntown4();
        buildDowntown6();
        buildDowntown7();
        update();
    }

    @Override
    protected void doDetach() {
        // Neon is released before the lists are replaced, and each building is disposed before the
        // buildings list is dropped.
        unbindNeon();
        int n = buildings.size();
        for (int i = 0; i < n; i++) {
            buildings.get(i).dispose();
        }
        // New lists rather than clear(), so a later doAttach starts from empty collections.
        buildings = new ArrayList();
        lightsObjects = new ArrayList();
        neonObjects = new ArrayList();
        snowObjects = new ArrayList();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full delta takes precedence, and a light-only change skips resyncing moment, location
        // and play.
        if (delta.all) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Only forwards the play flag; colors and moment are left untouched.
        for (int i = 0; i < buildings.size(); i++) {
            buildings.get(i).lights.setPlay(play);
        }
    }
}
