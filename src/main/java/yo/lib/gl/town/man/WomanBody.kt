/*
 * Gives a woman a random look and keeps it on screen. randomise() draws coat, dress, hair and shoe
 * colours, a hat, a bag, glasses and a mask, and tints the armature at once if one exists.
 * doAfterArmatureChange() repeats the tinting after each armature switch, so the same picks show
 * in every pose.
 */
package yo.lib.gl.town.man

import app.random.RandomUtils
import app.random.WeightedSelector
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject

/**
 * The look of a woman: dress, coat, hair, and a bag (none, a hand bag or a big bag).
 */
open class WomanBody(man: Man, armatureFactory: ArmatureFactory) : ManBody(man, armatureFactory) {
    /**
     * Picks the bag in randomise(); null means no bag.
     */
    @JvmField
    var bagRandomiser: WeightedSelector<Int>? = null
    /**
     * 0 means no bag; HAND_BAG and BIG_BAG each show one bag bone.
     */
    @JvmField
    var bag = 0
    @JvmField
    var dressColor = 0xAA3344

    override fun randomise() {
        super.randomise()
        coatColor = RandomUtils.randomElement(COAT_COLORS)
        dressColor = RandomUtils.randomElement(DRESS_COLORS)
        hairColor = RandomUtils.randomElement(HAIR_COLORS)
        shoeColor = RandomUtils.randomElement(SHOE_COLORS)
        if (!hasHelmet) {
            // About three in ten women get a hat, and it is always hat 0; -1 means none. The hat
            // colour comes from the coat palette.
            hatIndex = if (Math.random() < 0.3) 0 else -1
            hatColor = RandomUtils.randomElement(COAT_COLORS)
        }
        bag = bagRandomiser?.pick() ?: 0
        randomiseGlasses()
        randomiseMedMask()
        // With no armature yet, the tinting waits for doAfterArmatureChange.
        val a = myArmature
        if (a != null) applyLook(a)
    }

    override fun doAfterArmatureChange() {
        super.doAfterArmatureChange()
        applyLook(myArmature)
    }

    protected open fun applyLook(a: Armature) {
        colorBone(a, "Head", skinColor)
        colorBone(a, "Hair", hairColor)
        colorBone(a, "Body", coatColor)
        colorBone(a, "Skirt", dressColor)
        colorBone(a, "ShoulderLeft", coatColor)
        colorBone(a, "ShoulderRight", coatColor)
        colorBone(a, "ForearmLeft", coatColor)
        colorBone(a, "ForearmRight", coatColor)
        colorBone(a, "FootLeft", shoeColor)
        colorBone(a, "FootRight", shoeColor)
        val hat = a.findBoneOrNull("Hat")
        if (hat != null) {
            // A helmet keeps the Hat bone shown even when hatIndex is -1.
            hat.setVisible(hatIndex != -1 || hasHelmet)
            if (hatColor != -1) (hat.display as DisplayObject?)?.setColor(hatColor)
        }
        // bag 1 shows HandBag only, 2 shows BigBag only, and 0 shows neither.
        a.findBoneOrNull("HandBag")?.setVisible(bag == HAND_BAG)
        a.findBoneOrNull("BigBag")?.setVisible(bag == BIG_BAG)
    }

    protected fun colorBone(a: Armature, boneName: String, color: Int) {
        // -1 leaves the colour unchanged; a missing bone or display is skipped.
        if (color == -1) return
        val bone = a.findBoneOrNull(boneName) ?: return
        val dob = bone.display as DisplayObject? ?: return
        dob.setColor(color)
    }

    companion object {
        const val HAND_BAG = 1
        const val BIG_BAG = 2
        private val COAT_COLORS = arrayOf(0x8B2E3C, 0x2E4A8B, 0x3C6B3A, 0x6B4F8B, 0xB07A3A, 0x444444, 0xD9B38C)
        private val DRESS_COLORS = arrayOf(0xAA3344, 0x3355AA, 0x55AA77, 0xE0C050, 0x775599, 0x333333)
        private val HAIR_COLORS = arrayOf(0x2B1D14, 0x5A3A22, 0xC89B4A, 0x8A3A1A, 0x222222)
        private val SHOE_COLORS = arrayOf(0x222222, 0x7A2E2E, 0x4A2F1E)
    }
}
