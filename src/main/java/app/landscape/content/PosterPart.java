/*
 * Replaces the "stub" quad inside the "container" child with one of ten randomly chosen poster
 * textures on attach, scaled to cover the stub and clipped to its size. After that, and on context
 * changes reporting everything or a light change, it tints the "snow", "body" and "container"
 * children at distance 205, each with its own channel.
 */
package app.landscape.content;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.TextureQuad;

import app.config2.DebugFlags;
import app.landscape4.LandscapeDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PosterPart extends LandscapePart {
    private TextureQuad poster;
    private float stubHeight;
    private Rectangle clipRect = new Rectangle();

    public PosterPart(String name) {
        super(name);
    }

    private void update() {
        updateLight();
    }

    private void updateLight() {
        DisplayObject dob;
        float[] color;
        dob = getContainer().getChildByNameOrNull("snow");
        if (dob != null) {
            color = dob.requestColorTransform();
            context.applyColorTransform(color, 205.0f, "snow");
            dob.applyColorTransform();
        }
        dob = getContainer().getChildByNameOrNull("body");
        color = dob.requestColorTransform();
        context.applyColorTransform(color, 205.0f);
        dob.applyColorTransform();
        dob = getContainer().getChildByNameOrNull("container");
        color = dob.requestColorTransform();
        context.applyColorTransform(color, 205.0f, "light");
        dob.applyColorTransform();
    }

    // Replaces the stub with a randomly chosen poster, scaled to cover it and clipped to its bounds.
    @Override
    protected void doAttach() {
        // Math.random() is below 1, so the cast gives 0 to 9 and the increment makes Poster1 to
        // Poster10. With DebugFlags.debug set, it is always Poster6.
        int variant = (int)(Math.random() * 10.0d);
        if (DebugFlags.debug) variant = 5;

        variant += 1;
        String posterName = "Poster" + variant;

        DisplayObjectContainer container = (DisplayObjectContainer)getContainer().getChildByNameOrNull("container");
        TextureQuad stub = (TextureQuad)container.getChildByNameOrNull("stub");
        poster = (TextureQuad)buildDobForKey(posterName);
        // If the poster can't be built, the stub stays and no tint is applied on this attach.
        if (poster == null) return;

        stubHeight = stub.getHeight();
        // Scale first matches the stub height, then switches to the width ratio if the poster
        // would still be narrower than the stub. Example: a 100×50 stub and a 40×40 poster give
        // 1.25 from height; 40×1.25=50 is below 100, so scale becomes 2.5.
        float scale = stubHeight / poster.getHeight();
        if (stub.getWidth() > poster.getWidth() * scale) {
            scale = stub.getWidth() / poster.getWidth();
        }
        poster.setScaleX(scale);
        poster.setScaleY(scale);
        poster.setX((float)(-Math.random() * (poster.getWidth() - stub.getWidth())));
        poster.setY(stub.getHeight() / 2.0f - poster.getHeight() / 2.0f);
        container.setClipRect(clipRect);
        clipRect.setLeft(0.0f);
        clipRect.setTop(0.0f);
        clipRect.setWidth(stub.getWidth());
        clipRect.setHeight(stub.getHeight());
        // Index 0 places the poster behind the container's other children. The stub is removed
        // only if it still has a parent.
        container.addChildAt(poster, 0);
        if (stub.parent != null) container.removeChild(stub);
        update();
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doInit() {
        setDistance(205.0f);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta d) {
        if (d.all) {
            update();
        } else if (d.lightChanged) {
            updateLight();
        }
    }
}
