/*
 * Gives a cat its colours and builds its DragonBones armatures. A static table of styles pairs a
 * body colour with a stripe colour, and it is filled once, the first time any CatBody is
 * constructed. randomise and setStyle copy one style into this body's fields. buildArmature
 * mirrors every new armature and then paints it: the profile armature joint by joint, and the
 * sitting poses through their body and stripe bones. A colour change therefore only shows in
 * armatures built after it.
 */
package yo.lib.gl.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import app.config2.Log2;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.device2.Assertions;
import app.random.RandomUtils;

import yo.lib.gl.town.creature.ArmatureBody;

public class CatBody extends ArmatureBody {
    public static final int RED = 0;
    // index 0 is taken by RED
    private static int STYLE_COUNT = 1;
    public static final int GRAY = STYLE_COUNT++;
    public static final int LIGHT_GRAY = STYLE_COUNT++;
    public static final int WHITE = STYLE_COUNT++;
    public static final int BLACK = STYLE_COUNT++;
    /**
     * Shared by every CatBody and filled by the first constructor call. Indices are the style
     * constants above.
     */
    private static CatStyle[] ourStyles;
    public static final String[] ARMATURE_NAMES = new String[]{"Profile", "SitUp", "SitDown"};
    public static final String SITUP = "SitUp";
    public static final String SITDOWN = "SitDown";
    private int color = 0;
    /**
     * A value of -1 hides the stripe, both in profile joints and in the sitting poses.
     */
    private int stripeColor = 0;
    public CatBody(Cat cat, ArmatureFactory f) {
        super(cat, f);
        if (ourStyles == null) {
            ourStyles = new CatStyle[STYLE_COUNT];
            ourStyles[RED] = new CatStyle(0xD59A56, 0xC9772D);
            ourStyles[ GRAY] = new CatStyle(0x8A8A8A, 0x707070);
            ourStyles[LIGHT_GRAY] = new CatStyle(0xDDDDDD, 0xAAAAAA);
            ourStyles[WHITE] = new CatStyle(0xEEEEEE);
            ourStyles[BLACK] = new CatStyle(0x303030);
        }
    }
    /**
     * Each named bone of the profile armature gets the same colour treatment.
     */
    private void updateProfile (Armature armature) {
        updateProfileJoint(armature, "Head");
        updateProfileJoint(armature, "Body");
        updateProfileJoint(armature, "Tail");
        updateProfileJoint(armature, "L11");
        updateProfileJoint(armature, "L12");
        updateProfileJoint(armature, "L13");
        updateProfileJoint(armature, "L14");
        updateProfileJoint(armature, "L21");
        updateProfileJoint(armature, "L22");
        updateProfileJoint(armature, "L23");
        updateProfileJoint(armature, "L24");
        updateProfileJoint(armature, "L31");
        updateProfileJoint(armature, "L32");
        updateProfileJoint(armature, "L33");
        updateProfileJoint(armature, "L41");
        updateProfileJoint(armature, "L42");
        updateProfileJoint(armature, "L43");
    }
    private void updateProfileJoint (Armature armature, String jointName) {
        Bone bone = armature.findBone(jointName);
        if (bone == null) {
            // A missing bone is only logged here, and the code then carries on to use it.
            Log2.log("bone not found, name=" + jointName);
        }
        DisplayObject displayObj = bone.getDisplay();
        // When a joint's display is a container, its "body" child, if present, takes the base
        // colour instead of the whole container. Its "stripe" child is shown and tinted only when
        // stripeColor is not -1.
        if (displayObj instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer)displayObj;
            DisplayObject bodyMc = container.getChildByNameOrNull("body");
            if (bodyMc != null) {
                displayObj = bodyMc;
            }
            DisplayObject stripeMc = container.getChildByNameOrNull("stripe");
            if (stripeMc != null) {
                stripeMc.setVisible(this.stripeColor != -1);
                if (stripeMc.isVisible()) {
                    stripeMc.setColor(this.stripeColor);
                }
            }
        }
        displayObj.setColor(this.color);
    }
    private void updateStaticPose (Armature armature) {
        Bone bodyBone = armature.findBone("body");
        DisplayObject bodyMc = bodyBone.getDisplay();
        Bone stripeBone = armature.findBone("stripe");
        DisplayObject stripeMc = stripeBone.getDisplay();
        bodyMc.setColor(this.color);
        // Here the stripe's visibility is switched on the bone, not on its display object, unlike
        // the profile path.
        stripeBone.setVisible(this.stripeColor != -1);
        if (stripeBone.isVisible()) {
            stripeMc.setColor(this.stripeColor);
        }
    }
    @Override
    public Armature buildArmature(String armatureName) {
        Armature armature = armatureFactory.buildArmature(armatureName);
        DisplayObject display = armature.getDisplay();
        // Mirror the armature horizontally
        display.setScaleX(display.getScaleX() * -1);
        // Only "Profile", SITUP and SITDOWN get painted. Any other armature name is returned
        // mirrored but left in its built-in colours.
        if (Assertions.isEqual(armatureName, "Profile")) {
            updateProfile(armature);
        } else if (Assertions.isEqual(armatureName, SITUP) || Assertions.isEqual(armatureName, SITDOWN)) {
            updateStaticPose(armature);
        }
        return armature;
    }
    public void randomise() {
        // Picks from all five styles, so each style, including RED at index 0, can come up.
        CatStyle style = RandomUtils.randomElement(ourStyles);
        this.color = style.color;
        this.stripeColor = style.stripeColor;
    }
    public void setStyle(int styleIndex) {
        // styleIndex must be one of the style constants from 0 to 4; any other value falls outside
        // the table.
        CatStyle style = ourStyles[styleIndex];
        this.color = style.color;
        this.stripeColor = style.stripeColor;
    }
}
