/*
 * Armature-based body for a Man that holds appearance choices (colours, hat, glasses, mask,
 * sitting posture), picks some of them at random, and shows or hides hand and umbrella bones to
 * match the man's umbrella state. buildArmature mirrors armatures other than Front, Back and
 * SitFront and records the primary hand side. After each armature switch, doAfterArmatureChange
 * calls reflectUmbrellaState, which builds umbrella content only when the umbrella bone has none
 * yet. Sitting switches to the "SitFront" armature, stopped on a numbered frame. init sets white
 * colours and -1 "not chosen" indexes.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.random.RandomUtils
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.creature.ArmatureBody

open class ManBody(@JvmField protected val man: Man, armatureFactory: ArmatureFactory) : ArmatureBody(man, armatureFactory) {
    @JvmField
    var skinColor = 0
    @JvmField
    var hatIndex: Int = 0
    @JvmField
    var hatColor: Int = 0
    @JvmField
    var coatColor: Int = 0
    @JvmField
    protected var hasHelmet: Boolean = false
    @JvmField
    protected var glasses: Int = 0
    @JvmField
    protected var medMask: Boolean = false

    @JvmField
    var helmetGlass = false
    @JvmField
    var helmetVisor = false


    @JvmField
    var hairColor = 0
    @JvmField
    var primaryHandBehavior = 0

    @JvmField
    var sitFrontPostureIndex: Int = 0
    @JvmField
    var sitFrontPostureNewspaperIndex: Int = 0
    @JvmField
    var shirtColor = 0
    @JvmField
    var shoeColor = 0
    @JvmField
    var umbrellaBackground = 0
    @JvmField
    var umbrellaForeground = 0
    @JvmField
    var umbrellaStyle = "plain"
    @JvmField
    var sitFrontPostureCount: Int = 0
    @JvmField
    var backpack = false
    @JvmField
    var newspaper = false
    @JvmField
    var skinTone = 0
    /**
     * Set in randomise with a 0.5% chance.
     */
    private var invisibleMan = false
    @JvmField
    protected var primaryHandSide: String? = null
    var v: FloatArray = ColorUtils.createColorTransform()

    companion object {
        @JvmField
        val ARMATURE_NAMES = arrayOf("Profile", "Front", "Back")
        const val BIKE_ARMATURE = "Bike"
        const val SIT_ARMATURE = "Sit"

        @JvmField
        protected var HAND_BEHAVIOR_COUNT = 0
        // Counters hand out ids in declaration order: HAND_MOTION is 0 and HAND_DOWN is 1, GLASSES
        // is 0 and SUN_GLASSES is 1, so reordering these lines changes the values.
        @JvmField
        val HAND_MOTION = HAND_BEHAVIOR_COUNT++
        @JvmField
        val HAND_DOWN = HAND_BEHAVIOR_COUNT++

        var GLASSES_COUNT = 0
        val GLASSES = GLASSES_COUNT++
        val SUN_GLASSES = GLASSES_COUNT++
    }

    init {
        // A skinTone of -1 lets randomiseSkin choose it once; the other -1 values mark indexes not
        // yet chosen.
        skinTone = -1
        skinColor = 0xFFFFFF
        hatIndex = -1
        hatColor = -1
        coatColor = 0xFFFFFF
        hairColor = 0xFFFFFF
        shirtColor = 0xFFFFFF
        shoeColor = 0xFFFFFF
        umbrellaBackground = 0xFFFFFF
        umbrellaForeground = 0xFFFFFF
        primaryHandBehavior = -1
        sitFrontPostureIndex = -1
        sitFrontPostureNewspaperIndex = -1
        glasses = -1
    }

    private fun enterSitPosture(i: Int) {
        this.selectArmature("SitFront")
        val a = this.currentArmature
        // The frame label is the posture index as text, so index 2 stops on frame "2"; the
        // umbrella is then re-evaluated for the new armature.
        a.animation.gotoAndStop("" + i)
        reflectUmbrellaState()
    }

    private fun randomiseSkinToneColor(): Int {
        // Without location info the result is white; otherwise the darker tone is chosen with a
        // probability equal to the city scale factor.
        val city = man.landscapeView.skyModel.locationModel.location.getCurrentInfo()?.cityOrSelf ?: return 0xFFFFFF
        val skinRandom = Math.random()
        val skinProbability = city.getScaleFactor()
        val skinTone = if (skinRandom < skinProbability) 0x555555 else 0xFFFFFF
        return skinTone
    }

    private fun updateUmbrellaBody(body: DisplayObjectContainer) {
        // The "plain" child is visible and tinted with umbrellaBackground only when umbrellaStyle
        // is "plain".
        val isPlain = this.umbrellaStyle == "plain"
        val plain = body.getChildByNameOrNull("plain") as DisplayObject
        plain.setVisible(isPlain)
        if (isPlain) {
            ColorUtils.setColor(plain.requestColorTransform(), this.umbrellaBackground)
            plain.applyColorTransform()
        }
    }

    protected fun addHelmet(head: Bone) {
        val helmet = head.addShallowDob("helmet") as DisplayObjectContainer
        // The helmet container gets a colour layer tinted with hatColor, plus a visor and glass
        // when those flags are set.
        head.addWithLight(helmet, "color", hatColor)
        if (helmetVisor) {
            head.addDob(helmet, "visor")
        }
        if (helmetGlass) {
            head.addDob(helmet, "glass")
        }
    }

    override fun buildArmature(name: String): Armature {
        val result = armatureFactory.buildArmature(name)
        this.primaryHandSide = getPrimaryHandSide(result)
        // These three armatures keep their drawn orientation; every other armature is mirrored by
        // negating scaleX.
        if (name != "Front" && name != "Back" && name != "SitFront") {
            result.display.scaleX *= -1f
        }
        return result
    }

    override fun doAfterArmatureChange() {
        if (this.myArmature == null) {
            throw RuntimeException("Armature is null")
        }
        reflectUmbrellaState()
    }

    /**
     * Create umbrella body to attach
     * @param bone
     * @param umbrella
     */
    protected open fun doCreateUmbrellaContent(bone: Bone, umbrella: DisplayObjectContainer?) {
        val body = bone.addDob(umbrella, "body") as DisplayObjectContainer
        bone.addDob(umbrella, "handle")
        updateUmbrellaBody(body)
    }

    protected open fun getPrimaryHandName(a: Armature): String {
        return "Hand" + getPrimaryHandSide(a)
    }

    protected fun getPrimaryHandSide(a: Armature): String {
        // "Front" gives "Right"; every other armature name gives "Left".
        return if (a.name == "Front") "Right" else "Left"
    }

    protected open fun getUmbrellaSideHandName(a: Armature): String {
        // For armatures not named "Profile", the umbrella hand is the one opposite the primary
        // side of myArmature; for example, a Back armature gives "HandRight". For Profile it is
        // the primary hand.
        return if (a.name != "Profile") "Hand" + (if (getPrimaryHandSide(myArmature) == "Left") "Right" else "Left") else getPrimaryHandName(a)
    }

    fun hasHelmet(): Boolean {
        return hasHelmet
    }

    open fun randomise() {
        invisibleMan = Math.random() < 0.005
        randomiseSkin()
    }

    /**
     * If need glasses - place it in the glasses field
     */
    protected fun randomiseGlasses() {
        val glassesRandom = Math.random()
        // There is a 20% chance of plain glasses; otherwise the chance of sun glasses depends on
        // the condition: clear 0.3, fair 0.2, partlyCloudy 0.1, anything else 0.05. Each later
        // value overrides only for its own condition.
        val glassesProbability = 0.2
        if (glassesRandom < glassesProbability) {
            glasses = GLASSES
            return
        }
        val conditionText = man.weather.sky.condition.value
        val glassesSunProbability = if (conditionText == "clear") 0.3f else 0.05f
        val glassesSunProbabilityFair = if (conditionText == "fair") 0.2f else glassesSunProbability
        val glassesSunProbabilityMostlyClear = if (conditionText == "partlyCloudy") 0.1f else glassesSunProbabilityFair
        val glassesSunRandom = Math.random()
        if (glassesSunRandom < glassesSunProbabilityMostlyClear) {
            glasses = SUN_GLASSES
        }
    }

    protected fun randomiseMedMask() {
        val landscapeContext = man.landscapeView.context
        // A mask appears only when the sun is enabled, with probability wind2; for example, 0.3
        // gives a 30% chance.
        medMask = if (landscapeContext.isSunEnabled) Math.random() < landscapeContext.wind2 else false
    }

    fun randomiseSitPosture(preferNewspaper: Boolean = false) {
        // A newspaper is used only when preferred and a newspaper posture exists; otherwise the
        // fixed posture is used, or, if it is -1, a biased random index between 0 and
        // sitFrontPostureCount.
        val useNewspaper = preferNewspaper && this.sitFrontPostureNewspaperIndex != -1
        this.newspaper = useNewspaper

        var index = if (useNewspaper) this.sitFrontPostureNewspaperIndex else this.sitFrontPostureIndex
        if (!useNewspaper && index == -1) {
            index = RandomUtils.randomIntBetweenBiased(0, this.sitFrontPostureCount)
        }

        enterSitPosture(index)
        val ns = this.myArmature.findBoneOrNull("Newspaper")
        ns?.setVisible(useNewspaper)
    }

    protected fun randomiseSkin() {
        if (skinTone != -1) {
            // already randomised
            return
        }
        skinTone = randomiseSkinToneColor()
    }

    fun reflectUmbrellaState() {
        val a = myArmature ?: return
        // The umbrella is shown only when the man has selected it and is allowed to hold it.
        val isUmbrellaNeeded = man.isUmbrellaSelected && man.canHoldUmbrella
        val isSitting = a.name == "SitFront"
        val sidePrimaryHandName = getUmbrellaSideHandName(a)
        val side = a.findBoneOrNull(sidePrimaryHandName)
        // The bare hand hides while the umbrella is held; a sitting armature without that hand
        // bone hides the right forearm and shoulder instead.
        if (side != null) {
            // profile case
            side.setVisible(!isUmbrellaNeeded)
        } else if (isSitting) {
            // case of sit front
            a.findBone("ForearmRight").setVisible(!isUmbrellaNeeded)
            a.findBone("ShoulderRight").setVisible(!isUmbrellaNeeded)
        }
        // Armatures without a HandUmbrella bone get no umbrella; when there is no separate
        // Umbrella bone, the hand bone carries it.
        val handUmbrella = a.findBoneOrNull("HandUmbrella") ?: return
        handUmbrella.setVisible(isUmbrellaNeeded)
        val umbrella = a.findBoneOrNull("Umbrella") ?: handUmbrella
        umbrella.setVisible(isUmbrellaNeeded)
        var umbrellaBody: DisplayObjectContainer? = null
        // When the bone's source data has an "umbrella" child, a display container of that name is
        // found or added to hold the content.
        val umbrellaFbChild = umbrella.getFbChildByName("umbrella")
        var hasUmbrella = umbrellaFbChild != null
        if (hasUmbrella) {
            val uc = umbrella.display as DisplayObjectContainer
            umbrellaBody = uc.getChildByNameOrNull("umbrella") as DisplayObjectContainer?
            if (umbrellaBody == null) {
                umbrellaBody = umbrella.addShallowDob("umbrella") as DisplayObjectContainer
            }
        }
        // Returning when a "body" already exists means the content is created only once per bone
        // display.
        if (umbrellaBody?.getChildByNameOrNull("body") != null) return
        val uc = umbrella.display as DisplayObjectContainer
        if (uc.getChildByNameOrNull("body") != null) return
        doCreateUmbrellaContent(umbrella, umbrellaBody)
    }

    fun selectHelmet() {
        // A helmet counts as hat index 0.
        hatIndex = 0
        hasHelmet = true
    }
}
