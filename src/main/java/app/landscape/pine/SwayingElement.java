/*
 * Wraps one display object for WindSway. setRotation turns the whole object, while applyColor
 * tints the body_mc child (or the object itself when there is none) and the snow_mc child when
 * present.
 */
package app.landscape.pine;

import app.gradient.ColorTransforms;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class SwayingElement {
    private DisplayObject sprite;
    private DisplayObject bodySprite;
    private DisplayObject snowSprite;
    /**
     * A phase angle that WindSway advances and passes through sin; it is not the sprite's own
     * rotation.
     */
    public float rotation = 0;

    public SwayingElement(DisplayObject sprite) {
        this.sprite = sprite;
        if (sprite instanceof  DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer)sprite;
            bodySprite = c.getChildByNameOrNull("body_mc");
            snowSprite = c.getChildByNameOrNull("snow_mc");
        }
        if (bodySprite == null) {
            bodySprite = sprite;
        }
    }

    public void setRotation(float value) {
        sprite.setRotation(value);
    }

    public void applyColor(float[] bodyTransform, float[] snowTransform) {
        ColorTransforms.apply(bodySprite, bodyTransform);
        if (snowSprite != null) {
            ColorTransforms.apply(snowSprite, snowTransform);
        }
    }
}
