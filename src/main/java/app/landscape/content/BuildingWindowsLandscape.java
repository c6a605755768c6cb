/*
 * Builds the lit windows of a distant building group: on attach it creates one BuildingLights
 * object, fills its window sheet from twenty hand-measured grids and hangs it under the landscape
 * body. Each layout method turns design coordinates into scaled rectangles with its own row and
 * column pitch and gives every window a random distant-window colour. After the sheet is
 * completed, update pushes the current moment and location info into the lights, and updateLight
 * tints the body, the snow and the lights for a distance of 1200. Context changes rerun either the
 * full update or only the tint, and detaching removes and disposes the lights.
 */
package app.landscape.content;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;

import app.landscape4.LandscapeDelta;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BuildingWindowsLandscape extends LandscapePart {
    /**
     * Set from getVectorScale() in doAttach before any layout runs; every layout multiplies its
     * design coordinates by it, so it must be set first or all windows collapse toward the origin.
     */
    private float vectorScale;
    /**
     * Created in doAttach and set to null in doDetach, so doPlay and the update paths expect to
     * run only while attached.
     */
    private BuildingLights lights;
    /**
     * Taken from lights.windowSheet in doAttach; every addWindowsLayout method appends to it.
     */
    private BuildingWindowSheet windowSheet;


    public BuildingWindowsLandscape(String name) {
        super(name);
        // The same distance of 1200 is used for all colour transforms in updateLight.
        setParallaxDistance(1200);
        setDistance(1200);
    }

    /**
     * Regular grid of 4 rows by 3 columns: each row restarts at x, each window advances x_ by
     * width plus xGap, and each row advances y by height plus yGap.
     */
    private void addWindowsLayout1() {
        float k = vectorScale;
        float x = 16.35f * k;
        float y = 26.25f * k;
        float width = 10.55f * k;
        float height = 6.45f * k;
        // Gaps are derived from the measured start of the next window, so the pitch equals that
        // start: 31.20k - (16.35k + 10.55k) = 4.30k, and 10.55k + 4.30k puts the second column at
        // 31.20k.
        float xGap = 31.20f * k - (x + width);
        float yGap = 42.25f * k - (y + height);

        int yCount = 4;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                // One increment per window added, so the count tracks the number of windows in the
                // sheet.
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                // Width and height are rounded up to whole units, but x_ advances by the unrounded
                // width, so a rounded window can be slightly wider than its step.
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    /**
     * Windows come in pairs with no gap inside a pair and xGap between pairs, first as a 3 by 6
     * block and then as a second block below it.
     */
    private void addWindowsLayout2() {
        float k = vectorScale;
        float x = 605.2f * k;
        float y = 53.35f * k;
        float width = 7.5750f * k;
        float height = 4.6f * k;
        // Subtracting two widths makes the pair pitch land on the next pair: 621.70k - (605.2k + 2
        // × 7.575k) = 1.35k, so pairs start at 605.2k, 621.70k and 638.20k.
        float xGap = 621.70f * k - (2 * width + x);
        float yGap = 62.9f * k - (y + height);

        int yCount = 3;
        int xCount = 6;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += width;

                // True after the second, fourth and sixth window, so the gap falls only between
                // pairs.
                if ((i + 1) % 2 == 0) {
                    x_ += xGap;
                }
            }

            y += (height + yGap);
        }

        // Second block continues below the first, with a jump after the first row and a narrower part from the third row
        xCount = 4;
        yCount = 7;
        // Starts at the second pair of the first block; y carries on from the first block, 53.35k
        // + 3 × 9.55k = 82.0k.
        x = 621.70f * k;
        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += width;

                if ((i + 1) % 2 == 0) {
                    x_ += xGap;
                }
            }

            y += (height + yGap);

            // After the first row the pitch step is overridden, so row two sits at 94.85k instead
            // of 82.0k + 9.55k = 91.55k.
            if (j == 0) {
                y = 94.85f * k;
            }

            // x_ is reset from x at the start of each row, so this narrowing applies from the
            // fourth row on: rows 1 to 3 get 4 windows and rows 4 to 7 get 2 starting at 638.20k,
            // 20 windows in this block and 38 in the method.
            if (j == 2) {
                x = 638.20f * k;
                xCount = 2;
            }
        }
    }

    private void addWindowsLayout3() {
        float k = vectorScale;
        float x = 665.050f * k;
        float y = 69.450f * k;
        float width = 9.74f * k;
        float height = 5.58f * k;
        // With a zero gap, windows in a row sit edge to edge, each starting at the end of the
        // previous unrounded width.
        float xGap = 0;
        float yGap = 77.05f * k - (y + height);

        int yCount = 8;
        int xCount = 5;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout4() {
        float k = vectorScale;
        float x = 746.80f * k;
        float y = 29.50f * k;
        float width = 13.30f * k;
        float height = 4.60f * k;
        // 765.50k - (746.80k + 13.30k) = 5.40k, so the columns start at 746.80k, 765.50k and
        // 784.20k.
        float xGap = 765.50f * k - (x + width);
        float yGap = 40.95f * k - (y + height);

        int yCount = 6;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout5() {
        float k = vectorScale;
        float x = 811.450f * k;
        float y = 48.500f * k;
        float width = 11.96f * k;
        float height = 5.58f * k;
        float xGap = 0;
        float yGap = 56.10f * k - (y + height);

        int yCount = 8;
        int xCount = 5;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout6() {
        float k = vectorScale;
        float x = 906.950f * k;
        float y = 50.15f * k;
        float width = 8.760f * k;
        float height = 3.15f * k;
        float xGap = 0;
        float yGap = 56.70f * k - (y + height);

        int yCount = 8;
        int xCount = 5;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout7() {
        float k = vectorScale;
        float x = 959.250f * k;
        float y = 16.45f * k;
        float width = 8.63750f * k;
        float height = 5.450f * k;
        float xGap = 0;
        float yGap = 27.80f * k - (y + height);

        int yCount = 6;
        int xCount = 4;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout8() {
        float k = vectorScale;
        float x = 1002.8f * k;
        float y = 16.45f * k;
        float width = 8.63750f * k;
        float height = 5.450f * k;
        float xGap = 0;
        float yGap = 27.80f * k - (y + height);

        int yCount = 6;
        int xCount = 4;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout9() {
        float k = vectorScale;
        float x = 1043.7f * k;
        float y = 57.7f * k;
        float width = 10.55f * k;
        float height = 6.45f * k;
        float xGap = 1058.55f * k - (x + width);
        float yGap = 73.7f * k - (y + height);

        int yCount = 4;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout10() {
        float k = vectorScale;
        float x = 1102.550f * k;
        float y = 29.75f * k;
        float width = 6.650f * k;
        float height = 5.40f * k;
        float xGap = 1111.850f * k - (x + width);
        float yGap = 43.15f * k - (y + height);

        int yCount = 6;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout11() {
        float k = vectorScale;
        float x = 1133.2f * k;
        float y = 55.55f * k;
        float width = 9.950f * k;
        float height = 4.30f * k;
        float xGap = 0;
        float yGap = 64.50f * k - (y + height);

        int yCount = 4;
        int xCount = 2;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout12() {
        float k = vectorScale;
        float x = 62.0f * k;
        float y = 52.25f * k;
        float width = 8.766666f * k;
        float height = 4.6f * k;
        float xGap = 0;
        float yGap = 61.8f * k - (y + height);

        int yCount = 4;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout13() {
        float k = vectorScale;
        float x = 1166.35f * k;
        float y = 29.45f * k;
        float width = 8.45f * k;
        float height = 4.6f * k;
        float xGap = 1178.25f * k - (x + width);
        float yGap = 40.9f * k - (y + height);

        int yCount = 5;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout14() {
        float k = vectorScale;
        float x = 94.25f * k;
        float y = 64.3f * k;
        float width = 7.4f * k;
        float height = 3.95f * k;
        float xGap = 0;
        float yGap = 71.55f * k - (y + height);

        int yCount = 4;
        int xCount = 2;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout15() {
        float k = vectorScale;
        float x = 131.4f * k;
        float y = 15.25f * k;
        float width = 8.75f * k;
        float height = 5.8f * k;
        float xGap = 143.75f * k - (x + width);
        float yGap = 29.6f * k - (y + height);

        int yCount = 6;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout16() {
        float k = vectorScale;
        float x = 171.90f * k;
        float y = 42.85f * k;
        float width = 8.783334f * k;
        float height = 4.6f * k;
        float xGap = 0;
        float yGap = 52.4f * k - (y + height);

        int yCount = 5;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout17() {
        float k = vectorScale;
        float x = 292.35f * k;
        float y = 28.15f * k;
        float width = 7.25f * k;
        float height = 3.30f * k;
        float xGap = 0;
        float yGap = 34.15f * k - (y + height);

        // The largest grid here: 16 rows by 5 columns gives 80 windows.
        int yCount = 16;
        int xCount = 5;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout18() {
        float k = vectorScale;
        float x = 432.90f * k;
        float y = 28.50f * k;
        float width = 8.766666f * k;
        float height = 4.6f * k;
        float xGap = 0;
        float yGap = 37.6f * k - (y + height);

        int yCount = 7;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout19() {
        float k = vectorScale;
        float x = 472.950f * k;
        float y = 45.55f * k;
        float width = 8.316667f * k;
        float height = 5.58f * k;
        float xGap = 0;
        float yGap = 53.15f * k - (y + height);

        int yCount = 4;
        int xCount = 3;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += (width + xGap);
            }

            y += (height + yGap);
        }
    }

    private void addWindowsLayout20() {
        float k = vectorScale;
        float x = 572.650f * k;
        float y = 48.900f * k;
        float width = 7.5750f * k;
        float height = 4.55f * k;
        // Same pair rule as the first block of layout 2: 589.15k - (572.65k + 2 × 7.575k) = 1.35k,
        // so the second pair starts at 589.15k.
        float xGap = 589.15f * k - (2 * width + x);
        float yGap = 58.4f * k - (y + height);

        int yCount = 3;
        int xCount = 4;

        for (int j = 0; j < yCount; j++) {
            float x_ = x;
            for (int i = 0; i < xCount; i++) {
                windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x_, y, (float) Math.ceil(width), (float) Math.ceil(height));
                x_ += width;

                // With 4 columns the only gap is after the second window, giving two pairs per row
                // and 12 windows over the 3 rows.
                if ((i) == 1) {
                    x_ += xGap;
                }
            }

            y += (height + yGap);
        }
    }

    /**
     * Pushes the current moment and location info into the lights and then retints, so a moment
     * change also refreshes the colours.
     */
    private void update() {
        lights.setMoment(context.getMoment());
        lights.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
        updateLight();
    }

    /**
     * Tints whichever view represents the body and then gives the lights an air colour transform
     * computed for distance 1200 with the "light" key.
     */
    private void updateLight() {
        DisplayObjectContainer parent = getContainer();
        DisplayObject view = parent;
        // If a "body_mc" child exists it is tinted instead of the whole container, and a sibling
        // "snow_mc" gets its own "snow" transform; without "body_mc" the snow lookup is skipped
        // and the container is tinted.
        DisplayObject mc = parent.getChildByNameOrNull("body_mc");
        if (mc != null) {
            // The snow clip is looked up in the landscape container, not inside the body
            DisplayObject snow = parent.getChildByNameOrNull("snow_mc");
            if (snow != null) {
                setDistanceColorTransform(snow, 1200, "snow");
            }
            view = mc;
        }
        setDistanceColorTransform(view, 1200);
        // The array comes from the Stage instance and is filled in place by applyColorTransform
        // before being handed to the lights.
        float[] airColorTransform = Stage.Companion.getInstance().getV();
        context.applyColorTransform(airColorTransform, 1200, "light");
        lights.updateAirColorTransform(airColorTransform);
    }

    @Override
    protected void doAttach() {
        // The twenty layouts below add 467 windows in total, the same number passed to this
        // constructor.
        BuildingLights lights = new BuildingLights(467);
        this.lights = lights;
        windowSheet = lights.windowSheet;
        lights.name = ("Ozerki");
        // Falls back to the landscape container when there is no "body" child, so the lights are
        // always added somewhere.
        DisplayObjectContainer body = (DisplayObjectContainer) getContainer().getChildByNameOrNull("body");
        if (body == null) {
            body = getContainer();
        }
        body.addChild(lights);
        // Must come before the layout calls, since each one reads vectorScale.
        vectorScale = getVectorScale();
        addWindowsLayout1();
        addWindowsLayout12();
        addWindowsLayout14();
        addWindowsLayout15();
        addWindowsLayout16();
        addWindowsLayout17();
        addWindowsLayout18();
        addWindowsLayout19();
        addWindowsLayout20();
        addWindowsLayout2();
        addWindowsLayout3();
        addWindowsLayout4();
        addWindowsLayout5();
        addWindowsLayout6();
        addWindowsLayout7();
        addWindowsLayout8();
        addWindowsLayout9();
        addWindowsLayout10();
        addWindowsLayout11();
        addWindowsLayout13();
        // Called once, after every window has been added.
        windowSheet.complete();
        // Gives the new lights their first moment, location and colours without waiting for a
        // context change.
        update();
    }

    @Override
    protected void doDetach() {
        // Removes the lights from whichever parent doAttach chose and disposes them; the field is
        // cleared so later use fails at once.
        lights.parent.removeChild(lights);
        lights.dispose();
        lights = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full change or a moment change needs the moment and location refreshed; a light-only
        // change just retints.
        if (delta.all || (delta.momentDelta != null && delta.momentDelta.moment)) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Forwards the landscape's play state to the lights.
        lights.setPlay(play);
    }
}
