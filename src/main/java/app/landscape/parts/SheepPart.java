/*
 * Puts a flock of 15 to 25 sheep on the landscape, except in winter. doStart builds a perspective
 * helper, and doAttach hands it to the flock. The inner factory also gives it to each sheep it
 * creates. The flock grazes inside one of two fixed outlines, chosen at random on each attach.
 * doDetach disposes the flock so that a later attach can build a new one.
 */
package app.landscape.parts;

import app.config2.Log2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureQuad;

import app.geometry.Polygon;
import app.gl.PerspectiveHelper;
import app.random.RandomUtils;
import util.StringUtils;
import yo.lib.gl.effects.sheep.Sheep;
import yo.lib.gl.effects.sheep.SheepArea;
import yo.lib.gl.effects.sheep.SheepFlock;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class SheepPart extends LandscapePart {
    /**
     * Outlines are flat coordinate lists in vector units. The primary has ten values and the
     * alternative has six.
     */
    private static final double[] primaryOutline = new double[]{619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2};
    private static final double[] altOutline = new double[]{632.0, 859.5, 436.9, 908.25, 313.75, 872.0};
    private SheepFlock flock;
    private PerspectiveHelper projector;

    public SheepPart() {
        super("sheep");
    }

    @Override
    protected void doAttach() {
        // A second attach without a detach only logs an error and keeps the existing flock.
        if (this.flock != null) {
            Log2.error("myFlock is not null");
        } else {
            boolean winter = StringUtils.areEqual(this.context.getMomentDay().getSeasonId(), "winter");
            // In winter no flock is built, so flock stays null and doDetach does nothing.
            if (winter) {
                return;
            }

            double[] line = primaryOutline;
            // Math.random() returns a value in [0, 1), so roughly one attach in five uses the
            // alternative outline.
            if (Math.random() < 0.2) {
                line = altOutline;
            }

            Polygon outline = new Polygon(line);
            SheepArea area = new SheepArea();
            area.outline = outline;
            DisplayObjectContainer container = this.getContainer();
            this.flock = new SheepFlock(this.landscape, container, area);
            this.flock.actorFactory = new SheepActorFactory();
            this.flock.projector = this.projector;
            this.flock.vectorScale = this.getVectorScale();
            // The target flock size is drawn between 15 and 25, as RandomUtils defines those
            // bounds.
            int targetSize = RandomUtils.randomIntBetween(15, 25);
            this.flock.populate(targetSize);
        }
    }

    @Override
    protected void doDetach() {
        if (this.flock != null) {
            this.flock.dispose();
            this.flock = null;
        }
    }

    @Override
    protected void doReflectParallax() {
        super.doReflectParallax();
    }

    @Override
    protected void doStart() {
        float vectorScale = this.getVectorScale();
        this.projector = new PerspectiveHelper();
        // Every reference point is multiplied by the vector scale, so the projection matches the
        // scaled scene. The helper is then left disabled.
        this.projector.calculateFromPoints(868.0F * vectorScale, 600.0F * vectorScale, 910.0F * vectorScale, vectorScale * 400.0F);
        float scaleBase = 400.0F * vectorScale;
        this.projector.setBaseValue(scaleBase);
        this.projector.setEnabled(false);
    }

    /**
     * Creates each sheep from the "SheepShape" display object. That object must be a TextureQuad
     * or the cast fails. Each sheep shares the part's flock and projector.
     */
    private class SheepActorFactory implements SheepFlock.ActorFactory {
        @Override
        public Sheep create() {
            DisplayObject dob = SheepPart.this.buildDobForKey("SheepShape");
            TextureQuad q = (TextureQuad) dob;
            q.setFiltering(2);
            Sheep sheep = new Sheep(SheepPart.this.flock, SheepPart.this.getView(), dob);
            sheep.setScale(1.0F);
            sheep.setProjector(SheepPart.this.projector);
            return sheep;
        }
    }
}
