/*
 * Gives a gentleman a random look and keeps it on screen. randomise() draws colours from fixed
 * palettes, a hat, a hand item, glasses and a mask, and applies them at once if an armature is
 * already there. doAfterArmatureChange() applies the same look again after every armature switch,
 * so the picks show in each pose. applyLook() tints bones found by name and shows only the hat and
 * hand item bones that match the picked values.
 */
package yo.lib.gl.town.man

import app.random.RandomUtils
import app.random.WeightedSelector
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject

/**
 * The look of a gentleman: hat, coat, trousers and what he carries in his hand (nothing, a
 * diplomat case, a portfolio or a violin case).
 */
open class GentlemanBody(man: Man, armatureFactory: ArmatureFactory) : ManBody(man, armatureFactory) {
    /**
     * Picks the hand item in randomise(); null means no hand item.
     */
    @JvmField
    var handItemRandomiser: WeightedSelector<Int>? = null
    /**
     * 0 means no hand item; 1 to 3 match DIPLOMAT, PORTFEL and VIOLIN.
     */
    @JvmField
    var handItem = 0
    @JvmField
    var trousersColor = 0x303030

    override fun randomise() {
        // The base picks come first, so the palette picks below win for any field that both set.
        super.randomise()
        coatColor = RandomUtils.randomElement(COAT_COLORS)
        trousersColor = RandomUtils.randomElement(TROUSERS_COLORS)
        shirtColor = RandomUtils.randomElement(SHIRT_COLORS)
        shoeColor = RandomUtils.randomElement(SHOE_COLORS)
        hairColor = RandomUtils.randomElement(HAIR_COLORS)
        if (!hasHelmet) {
            // About half of the gentlemen wear a hat.
            hatIndex = if (Math.random() < 0.5) -1 else RandomUtils.randomIntBetween(0, HAT_COUNT - 1)
            // The colour is drawn even when hatIndex is -1; applyLook then hides the hat bone.
            hatColor = RandomUtils.randomElement(HAT_COLORS)
        }
        handItem = handItemRandomiser?.pick() ?: 0
        randomiseGlasses()
        randomiseMedMask()
        // With no armature yet, the look waits for doAfterArmatureChange.
        val a = myArmature
        if (a != null) applyLook(a)
    }

    override fun doAfterArmatureChange() {
        super.doAfterArmatureChange()
        applyLook(myArmature)
    }

    /**
     * Colours the parts of the armature that exist in it; a part missing in a pose is skipped.
     */
    protected open fun applyLook(a: Armature) {
        colorBone(a, "Head", skinColor)
        colorBone(a, "Body", coatColor)
        colorBone(a, "ArmLeft", coatColor)
        colorBone(a, "ArmRight", coatColor)
        colorBone(a, "ShoulderLeft", coatColor)
        colorBone(a, "ShoulderRight", coatColor)
        colorBone(a, "ForearmLeft", coatColor)
        colorBone(a, "ForearmRight", coatColor)
        colorBone(a, "ThighLeft", trousersColor)
        colorBone(a, "ThighRight", trousersColor)
        colorBone(a, "LegLeft", trousersColor)
        colorBone(a, "LegRight", trousersColor)
        colorBone(a, "FootLeft", shoeColor)
        colorBone(a, "FootRight", shoeColor)
        val hat = a.findBoneOrNull("Hat")
        if (hat != null) {
            // A helmet keeps the Hat bone shown even when hatIndex is -1.
            hat.setVisible(hatIndex != -1 || hasHelmet)
            if (hatColor != -1) (hat.display as DisplayObject?)?.setColor(hatColor)
        }
        // Bone i-1 is shown only when handItem is i: handItem 2 shows Portfel and hides Diplomat
        // and Violin, and 0 hides all three.
        for (i in 1..HAND_ITEM_NAMES.size) {
            a.findBoneOrNull(HAND_ITEM_NAMES[i - 1])?.setVisible(handItem == i)
        }
    }

    protected fun colorBone(a: Armature, boneName: String, color: Int) {
        // -1 leaves the bone's colour as it is.
        if (color == -1) return
        val bone = a.findBoneOrNull(boneName) ?: return
        val dob = bone.display as DisplayObject? ?: return
        dob.setColor(color)
    }

    companion object {
        const val DIPLOMAT = 1
        const val PORTFEL = 2
        const val VIOLIN = 3
        /**
         * The order must follow the constants, so that HAND_ITEM_NAMES[PORTFEL - 1] is Portfel.
         */
        private val HAND_ITEM_NAMES = arrayOf("Diplomat", "Portfel", "Violin")
        private const val HAT_COUNT = 3
        private val COAT_COLORS = arrayOf(0x2F3A4F, 0x4A3B2C, 0x555555, 0x1F1F1F, 0x6B4F3A, 0x3D5A40, 0x7A2E2E)
        private val TROUSERS_COLORS = arrayOf(0x303030, 0x2A3448, 0x4C4C4C, 0x5A4632)
        private val SHIRT_COLORS = arrayOf(0xFFFFFF, 0xDDE6F0, 0xF0E6D2)
        private val SHOE_COLORS = arrayOf(0x222222, 0x4A2F1E, 0x3A3A3A)
        private val HAIR_COLORS = arrayOf(0x2B1D14, 0x5A3A22, 0x8A6A3A, 0x222222, 0xAAAAAA)
        private val HAT_COLORS = arrayOf(0x222222, 0x4A3B2C, 0x555555, 0x2F3A4F)
    }
}
