/*
 * Builds the dog's armatures mirrored and tints its fur bones with one colour; a colour of 0 or
 * below leaves the drawn colours, and randomise picks a palette colour once and repaints the shown
 * armature.
 */
package yo.lib.gl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.mp.pixi.DisplayObject;

import app.random.RandomUtils;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * The look of a dog: one fur colour (color; 0 keeps the drawn colours), profile armature mirrored
 * like the other street creatures.
 */
public class DogBody extends ArmatureBody {
    public static final String[] ARMATURE_NAMES = new String[]{"Profile"};
    private static final int[] COLORS = new int[]{0xD59A56, 0x8A6A4A, 0x303030, 0xEEEEEE, 0xB0B0B0, 0x6B3E1E};
    private static final String[] FUR_BONES = new String[]{"Head", "Body", "Tail", "Ear",
        "L11", "L12", "L13", "L21", "L22", "L23", "L31", "L32", "L33", "L41", "L42", "L43"};

    public int color = -1;

    public DogBody(Dog dog, ArmatureFactory f) {
        super(dog, f);
    }

    @Override
    public Armature buildArmature(String armatureName) {
        Armature armature = armatureFactory.buildArmature(armatureName);
        DisplayObject display = armature.getDisplay();
        // Negating the x scale mirrors the profile; it is applied once to each freshly built
        // armature.
        display.setScaleX(display.getScaleX() * -1);
        applyColor(armature);
        return armature;
    }

    private void applyColor(Armature armature) {
        // Both -1 (unset) and 0 skip tinting, so the drawn colours stay.
        if (color <= 0) {
            return;
        }
        for (String name : FUR_BONES) {
            Bone bone = armature.findBoneOrNull(name);
            // An armature may lack some of the listed bones; those are skipped instead of failing.
            if (bone == null) continue;
            DisplayObject dob = bone.getDisplay();
            if (dob != null) dob.setColor(color);
        }
    }

    /**
     * A colour set beforehand (color != -1) is kept.
     */
    public void randomise() {
        if (color == -1) {
            color = RandomUtils.randomInt(COLORS);
        }
        // Armatures built later are tinted in buildArmature; this repaints the one already shown,
        // if there is one.
        Armature armature = getCurrentArmature();
        if (armature != null) applyColor(armature);
    }
}
