/*
 * Lays out the lit windows of a distant row of buildings and keeps their tint in step with the
 * landscape. On attach it creates one BuildingLights, then eight helper methods add windows to its
 * window sheet in rectangular grids. Each grid is placed by unscaled constants multiplied by the
 * shared vectorScale. After the sheet is completed, update passes the moment and location info to
 * the lights and recomputes the light and distance color transforms. Later context changes call
 * either update or only updateLight, and doPlay starts or stops the lights.
 */
package app.halloween;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.landscape4.LandscapeDelta;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class OzerkiLights extends LandscapePart {
    /**
     * Created in doAttach and nulled in doDetach, along with windowSheet taken from it, so both
     * are only usable between those two calls.
     */
    private BuildingLights lights;
    private BuildingWindowSheet windowSheet;
    /**
     * Read once from getVectorScale in doAttach before any block is laid out; every coordinate
     * below is an unscaled constant times this factor.
     */
    private float vectorScale;
    /**
     * Reused buffer that updateLight fills with the "light" color transform and hands to the
     * lights.
     */
    private float[] lightColor = ColorUtils.createColorTransform();

    public OzerkiLights() {
        super("ozerki");
        // The same distance of 1200 is passed to every color transform in updateLight.
        setDistance(1200);
    }

    /**
     * Two grids: 3 rows of 2 windows, then 3 rows of 3. Gaps come from where the next window
     * starts, e.g. at vs = 1 the first grid has spaceX = 24 - (8.3 + 14.45) = 1.25 and spaceY =
     * 56.1 - (41.1 + 6.9) = 8.1, giving columns at 8.3 and 24.0 and rows at 41.1, 56.1 and 71.1.
     */
    private void addFirstWindowBlock() {
        float w;
        float h;
        float vs = this.vectorScale;
        float win_w = 14.45f * vs;
        float win_h = 6.9f * vs;
        float x = 8.3f * vs;
        float y;
        float y2 = 41.1f * vs;
        int ix_to = 2;
        float spaceX = (vs * 24.0f) - (x + win_w);
        float spaceY = (56.1f * vs) - (y2 + win_h);
        for (int iy = 0; iy < 3; iy++) {
            y = y2;
            w = win_w;
            h = win_h;
            float px = x;
            for (int ix = 0; ix < ix_to; ix++) {
                // One room per window: the counter rises once for each addWindow call in every
                // block.
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                // Only width and height are rounded up with Math.ceil; positions stay fractional.
                this.windowSheet.addWindow(color, px, y2, (float) Math.ceil((double) w), (float) Math.ceil((double) win_h));
                px += w + spaceX;
            }
            // y saved the row start, so the next row begins one window height plus spaceY lower.
            y2 = y + (h + spaceY);
        }
        // The second grid restarts with its own constants; at vs = 1, spaceX = 60.25 - (44.7 +
        // 14.3) = 1.25 and spaceY = 61.75 - (45.75 + 7.8) = 8.2, so rows sit 16 apart.
        vs = this.vectorScale;
        win_w = 14.3f * vs;
        win_h = 7.8f * vs;
        x = 44.7f * vs;
        y = 45.75f * vs;
        ix_to = 3;
        float spaceX2 = (vs * 60.25f) - (x + win_w);
        float spaceY2 = (61.75f * vs) - (y + win_h);
        for (int iy = 0; iy < 3; iy++) {
            w = win_w;
            h = win_h;
            float px2 = x;
            for (int ix = 0; ix < ix_to; ix++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px2, y, (float) Math.ceil((double) w), (float) Math.ceil((double) h));
                px2 += w + spaceX2;
            }
            y += h + spaceY2;
        }
    }

    /**
     * Five rows of ten windows packed edge to edge: the 95.95-wide band is split into ten equal
     * widths (9.595 each at vs = 1), and px advances by exactly one width with no gap.
     */
    private void addSecondWindowBlock() {
        float w;
        float h;
        int iy;
        float vs = this.vectorScale;
        float x2 = 199.65f * vs;
        float y2 = 40.05f * vs;
        int ix_to = 10;
        float win_w = (95.95f * vs) / ((float) ix_to);
        w = win_w;
        float win_h = 6.95f * vs;
        h = win_h;
        // Row pitch is 55.05 - 40.05 = 15 scaled units.
        float spaceY = (55.05f * vs) - (y2 + win_h);
        int iy2 = 0;
        while (true) {
            iy = iy2;
            if (iy >= 5) {
                break;
            }
            float px = x2;
            float py = y2;
            for (int ix = 0; ix < ix_to; ix++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) w), (float) Math.ceil((double) h));
                px += w + 0.0f;
            }
            py += h + spaceY;
            // After rows 1 and 2, one extra unscaled unit is added, so at vs = 1 the rows start at
            // 40.05, 55.05, 71.05, 87.05 and 102.05.
            if (iy == 1) {
                py++;
            }
            if (iy == 2) {
                py++;
            }
            y2 = py;
            iy2 = iy + 1;
        }
    }

    /**
     * Three rows of eight packed windows in a 67.65-wide band (8.45625 each at vs = 1), 15 apart
     * since spaceY = 40.05 - (25.05 + 6.65) = 8.35.
     */
    private void addThirdWindowBlock() {
        float w;
        float h;
        int iy;
        float vs = this.vectorScale;
        float x2 = 323.0f * vs;
        float y2 = 25.05f * vs;
        int ix_to = 8;
        float win_w = (67.65f * vs) / ((float) ix_to);
        w = win_w;
        float win_h = 6.65f * vs;
        h = win_h;
        float spaceY = (40.05f * vs) - (y2 + win_h);
        int iy2 = 0;
        while (true) {
            iy = iy2;
            if (iy >= 3) {
                break;
            }
            float px = x2;
            float py = y2;
            for (int ix = 0; ix < ix_to; ix++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) w), (float) Math.ceil((double) h));
                px += w + 0.0f;
            }
            y2 = py + (h + spaceY);
            iy2 = iy + 1;
        }
    }

    /**
     * Two rows, each with one window at x 506.45 followed by three packed windows from 525.65;
     * rows are 14 apart because spaceY = 34.5 - (20.5 + 6) = 8 at vs = 1.
     */
    private void addFourthWindowBlock() {
        float w;
        float h;
        float x;
        float py;
        float px;
        float vs = this.vectorScale;
        float x2 = 506.45f * vs;
        float y2 = 20.5f * vs;
        float win_w = (9.65f * vs) / 1.0f;
        w = win_w;
        float win_h = vs * 6.0f;
        h = win_h;
        float spaceY = (34.5f * vs) - (y2 + win_h);
        int iy = 0;
        while (true) {
            x = x2;
            // ix_to holds the row index here, and the loop ends after rows 0 and 1.
            int ix_to = iy;
            if (ix_to >= 2) {
                break;
            }
            // a single window first, then a row of three further right
            this.windowSheet.currentRoomCount++;
            int color = BlFactory.randomiseDistantWindowColor();
            this.windowSheet.addWindow(color, x, y2, (float) Math.ceil((double) w), (float) Math.ceil((double) h));
            // x2 is overwritten for the three-window run and restored from x at the end of the
            // row, so each row's single window starts back at 506.45.
            x2 = this.vectorScale * 525.65f;
            py = y2;
            px = x2;
            for (int ix = 0; ix < 3; ix++) {
                this.windowSheet.currentRoomCount++;
                int color2 = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color2, px, py, (float) Math.ceil((double) w), (float) Math.ceil((double) h));
                px += w + 0.0f;
            }
            y2 = py + (h + spaceY);
            x2 = x;
            iy = ix_to + 1;
        }
    }

    /**
     * Three rows of twelve packed windows across a 91.5-wide band (7.625 each at vs = 1); spaceY =
     * 21 - (6 + 7.65) = 7.35 gives a row pitch of 15.
     */
    private void addFifthWindowBlock() {
        int ix;
        float vs = this.vectorScale;
        float x = 568.75f * vs;
        float y = 6.0f * vs;
        int ix_to = 12;
        float win_w = (91.5f * vs) / ((float) ix_to);
        float win_h = 7.65f * vs;
        float spaceY = (21.0f * vs) - (y + win_h);
        int iy = 0;
        while (true) {
            int ix_to2 = iy;
            // The method leaves through the return once three rows are done.
            if (ix_to2 < 3) {
                float px = x;
                float py = y;
                for (ix = 0; ix < ix_to; ix++) {
                    this.windowSheet.currentRoomCount++;
                    int color = BlFactory.randomiseDistantWindowColor();
                    this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) win_w), (float) Math.ceil((double) win_h));
                    px += win_w + 0.0f;
                }
                y = py + (win_h + spaceY);
                iy = ix_to2 + 1;
            } else {
                return;
            }
        }
    }

    /**
     * Four rows of two windows; at vs = 1, spaceX = 756.5 - (725.1 + 22.3) = 9.1 and spaceY = 61.7
     * - (46.7 + 6.5) = 8.5.
     */
    private void addSixthWindowBlock() {
        float vs = this.vectorScale;
        float x = 725.1f * vs;
        float y = 46.7f * vs;
        float win_w = 22.3f * vs;
        float win_h = 6.5f * vs;
        int iy = 0;
        float spaceX = (756.5f * vs) - (x + win_w);
        float spaceY = (vs * 61.7f) - (y + win_h);
        while (iy < 4) {
            float px = x;
            float py = y;
            int ix = 0;
            while (ix < 2) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) win_w), (float) Math.ceil((double) win_h));
                px += win_w + spaceX;
                ix++;
            }
            y = py + (win_h + spaceY);
            iy++;
        }
    }

    /**
     * Two grids: four rows of three at 1009.35 (spaceX 1.25, row pitch 12 at vs = 1), then two
     * rows of two at 1063.95 (spaceX = 1078 - (1063.95 + 12.9) = 1.15, spaceY 6).
     */
    private void addSeventhWindowBlock() {
        float vs = this.vectorScale;
        float x = 1009.35f * vs;
        float y = 54.45f * vs;
        float win_w = 14.2f * vs;
        int iy = 0;
        float win_h = 6.1f * vs;
        float spaceY = (66.45f * vs) - (y + win_h);
        int ix_to = 3;
        float spaceX = (1024.8f * vs) - (x + win_w);
        while (iy < 4) {
            float px = x;
            float py = y;
            int ix = 0;
            while (ix < ix_to) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) win_w), (float) Math.ceil((double) win_h));
                px += win_w + spaceX;
                ix++;
            }
            y = py + (win_h + spaceY);
            iy++;
        }
        float vs2 = this.vectorScale;
        float x2 = 1063.95f * vs2;
        float y2 = 49.7f * vs2;
        float win_w2 = 12.9f * vs2;
        float win_h2 = 6.0f * vs2;
        float spaceX2 = (1078.0f * vs2) - (x2 + win_w2);
        float spaceY2 = (vs2 * 61.7f) - (y2 + win_h2);
        int ix2 = 0;
        while (true) {
            if (ix2 >= 2) {
                break;
            }
            float px2 = x2;
            float py2 = y2;
            for (int ix3 = 0; ix3 < 2; ix3++) {
                this.windowSheet.currentRoomCount++;
                int color2 = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color2, px2, py2, (float) Math.ceil((double) win_w2), (float) Math.ceil((double) win_h2));
                px2 += win_w2 + spaceX2;
            }
            y2 = py2 + (win_h2 + spaceY2);
            ix2++;
        }
    }

    /**
     * Six rows of eight packed windows in a 55.7-wide band (6.9625 each at vs = 1), with a row
     * pitch of 54.3 - 40.3 = 14.
     */
    private void addEighthWindowBlock() {
        float vs = this.vectorScale;
        float x = 1142.9f * vs;
        float y = 40.3f * vs;
        int ix_to = 8;
        float win_w = (55.7f * vs) / ((float) ix_to);
        float win_h = 7.05f * vs;
        float spaceY = (54.3f * vs) - (y + win_h);
        int iy = 0;
        while (iy < 6) {
            float px = x;
            float py = y;
            int ix = 0;
            while (ix < ix_to) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, px, py, (float) Math.ceil((double) win_w), (float) Math.ceil((double) win_h));
                px += win_w + 0.0f;
                ix++;
            }
            y = py + (win_h + spaceY);
            iy++;
        }
    }

    /**
     * Full refresh: hands the current moment and location info to the lights, then reruns the
     * color work of updateLight.
     */
    private void update() {
        this.lights.setMoment(this.context.getMoment());
        this.lights.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
        updateLight();
    }

    /**
     * With a container, the distance tint goes to its "body" child and any "snow" child gets the
     * snow variant; without a container the tint goes to this.dob instead.
     */
    private void updateLight() {
        DisplayObjectContainer lmc = getContainer();
        DisplayObject body = this.dob;
        if (lmc != null) {
            body = lmc.getChildByNameOrNull("body");
            DisplayObject snow = lmc.getChildByNameOrNull("snow");
            if (snow != null) {
                setDistanceColorTransform(snow, 1200.0f, "snow");
            }
        }
        setDistanceColorTransform(body, 1200.0f);
        // The "light" transform at distance 1200 is written into the reused lightColor buffer,
        // then given to the lights as their air color.
        float[] light = this.lightColor;
        this.context.applyColorTransform(light, 1200.0f, "light");
        this.lights.updateAirColorTransform(light);
    }

    @Override
    protected void doAttach() {
        // 205 equals the number of windows the eight blocks add: 15 + 50 + 24 + 8 + 36 + 8 + 16 +
        // 48.
        this.lights = new BuildingLights(205);
        this.windowSheet = this.lights.windowSheet;
        this.lights.name = "ozerki_lights";
        getContainer().addChild(this.lights);
        // The scale is read before the blocks run, since each one multiplies its constants by it.
        this.vectorScale = getVectorScale();
        addFirstWindowBlock();
        addSecondWindowBlock();
        addThirdWindowBlock();
        addFourthWindowBlock();
        addFifthWindowBlock();
        addSixthWindowBlock();
        addSeventhWindowBlock();
        addEighthWindowBlock();
        // complete is called only after every block has added its windows, and before update
        // pushes the first moment and light.
        this.windowSheet.complete();
        update();
    }

    @Override
    protected void doDetach() {
        // Removes the lights before dropping the reference, then disposes and clears the part's
        // own display object.
        getContainer().removeChild(this.lights);
        this.lights = null;
        this.dob.dispose();
        this.dob = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full change reruns everything; a light-only change skips the moment and location
        // updates.
        if (delta.all) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Depends on lights, which is null after doDetach.
        this.lights.setPlay(play);
    }
}
