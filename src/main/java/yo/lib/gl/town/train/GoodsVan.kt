/*
 * Builds the cargo of one goods wagon on a base van display object by picking a cargo type, then
 * building, placing and tinting sprite layers from the sprite tree for that type. randomise
 * resolves the type and hands off to one private builder per type. Each builder adds its layers to
 * container (or content) and colours them. Every setting is resolved in the same order: the van's
 * own field first, then the attached Template, then a random or fixed default, with null and -1
 * meaning unset. Template.randomise fills those shared settings with concrete choices, so it has
 * to run before a van that relies on them calls randomise.
 */
package yo.lib.gl.town.train

import app.random.RandomUtils
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Every layer comes from spriteTree and is cast straight to a display type with `as`, so a missing
 * key or a node of another kind throws a cast exception instead of being skipped.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) :  Van(train, landscapeView, dob) {
    /**
     * "random" is a sentinel meaning take the type from template; randomise overwrites this field
     * with whatever type it resolved.
     */
    var type: String = "random"
    /**
     * A null value falls back to template and then to "empty"; only "coal" and "sand" add a load.
     */
    var openContainerLoad: String? = null
    var textureName: String? = null
    var design:String? = null
    /**
     * -1 means no colour chosen. The container and ntv builders then fall back to template and
     * then to a random palette entry, while the tank builder leaves the choice to its design
     * branches.
     */
    var primaryColor = -1
    /**
     * Optional shared settings, read only where the van's own matching field is null or -1.
     */
    var template: Template? = null
    init {
        // The attach offset is scaled by landscapeVectorScale, like the positions of most layers
        // below.
        attachX = 257.2f * landscapeVectorScale
    }

    /**
     * Flat car loaded with barrels, both in fixed colours. The barrels are added first and the
     * flat car after them.
     */
    private fun randomiseBarrels() {
        softBlackTrolleyTop()
        val barrels = spriteTree.buildByKey("Barrels") as DisplayObject
        barrels.x = BARRELS_POINT.x * landscapeVectorScale
        barrels.y = BARRELS_POINT.y * landscapeVectorScale
        container.addChild(barrels)
        barrels.name = "barrels"
        ColorUtils.colorize(barrels.requestColorTransform(), 0x8F7147)
        barrels.applyColorTransform()
        val flatCar = spriteTree.buildByKey("FlatCar") as DisplayObject
        flatCar.x = FLAT_CAR_POINT.x * landscapeVectorScale
        flatCar.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorUtils.colorize(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()
    }

    /**
     * Called only from randomiseOpenContainer when the load is "coal". addChildAt index 0 puts the
     * coal before every child already in container.
     */
    private fun randomiseCoal() {
        val coal = spriteTree.buildByKey("Coal") as DisplayObjectContainer
        coal.x = COAL_POINT.x
        coal.y = COAL_POINT.y
        container.addChildAt(coal, 0)
        coal.name = "coal"
        ColorUtils.tint(coal.requestColorTransform(), 0x222222)
    }

    /**
     * Shipping container. Design comes from the field, then the template. Colour comes from the
     * field, then the template, then a random COLORS_CONTAINER entry. Example: field -1 and
     * template.primaryColor 0x3A9C5F gives 0x3A9C5F, and no random pick is made.
     */
    private fun randomiseContainer() {
        softBlackTrolleyTop()
        val containerObj = spriteTree.buildWithData("Container") as DisplayObjectContainer
        containerObj.x = CONTAINER_POINT.x * landscapeVectorScale
        containerObj.y = CONTAINER_POINT.y * landscapeVectorScale
        container.addChild(containerObj)
        containerObj.name = "container"
        var design = design ?: template?.design
        var primaryColor = primaryColor
        if (primaryColor==-1) primaryColor = template?.primaryColor ?: -1
        if (primaryColor==-1) primaryColor = RandomUtils.randomElement(COLORS_CONTAINER)
        var textureName = textureName
        if (textureName==null) textureName = template?.textureName
        // The optional texture layer is added only when a texture name resolves from the field or
        // the template. It is coloured before the "green" override below, so it keeps the earlier
        // colour.
        if (textureName!=null) {
            val body = spriteTree.addChildByKey(containerObj, textureName) as DisplayObject
            ColorUtils.colorize(body.requestColorTransform(), primaryColor)
            body.applyColorTransform()
        }
        // design is a single string, so at most one of these overlay blocks runs. A null or
        // unlisted design adds no overlay.
        if (design =="horizon") {
            val horizon = spriteTree.addChildByKey(containerObj, "horizon") as DisplayObject
            horizon.alpha = 0.8f
            horizon.data = "mirror"
        }
        if (design =="chinese") {
            val chinese = spriteTree.addChildByKey(containerObj, "chinese") as DisplayObject
            chinese.data = "mirror"
        }
        if (design == "sunrise") {
            val sunrise = spriteTree.addChildByKey(containerObj, "sunrise") as DisplayObject
            sunrise.alpha = 0.8f
            sunrise.data = "mirror"
        }
        if (design == "colombos") {
            val colombos = spriteTree.addChildByKey(containerObj, "colombos") as DisplayObject
            colombos.alpha = 0.8f
            colombos.data = "mirror"
        }
        if (design == "wheat") {
            val wheat = spriteTree.addChildByKey(containerObj, "wheat") as DisplayObject
            wheat.alpha = 0.8f
            wheat.data = "mirror"
        }
        if (design == "bananas") {
            val bananas = spriteTree.addChildByKey(containerObj, "bananas") as DisplayObject
            bananas.alpha = 0.8f
            bananas.data = "mirror"
        }
        if (design =="green") {
            // The "green" design forces this colour onto the body layer below, replacing any
            // colour from the field, template or palette.
            primaryColor = 0x3A9C5F
            val green = spriteTree.addChildByKey(containerObj, "green") as DisplayObject
            green.alpha = 0.8f
            green.data = "mirror"
        }
        // The body layer is added for every design and takes the final resolved colour.
        val body = spriteTree.addChildByKey(containerObj, "body") as DisplayObject
        ColorUtils.colorize(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        val label = spriteTree.addChildByKey(containerObj, "label") as DisplayObject
        label.alpha = 0.5f
    }

    /**
     * NTV van, with the same colour order as the container but a COLORS_NTV fallback. Body and top
     * share one colour, and only the "post" design adds the horn layer.
     */
    private fun randomiseNtv() {
        softBlackTrolleyTop()
        val ntv = spriteTree.buildWithData("NtvVan") as DisplayObjectContainer
        ntv.x = NTV_POINT.x * landscapeVectorScale
        ntv.y = NTV_POINT.y * landscapeVectorScale
        container.addChild(ntv)
        ntv.name = "ntv"
        var primaryColor = primaryColor
        if (primaryColor==-1) primaryColor = template?.primaryColor ?: -1
        if (primaryColor==-1) primaryColor = RandomUtils.randomElement(COLORS_NTV)
        var design = design ?: template?.design
        val body = spriteTree.addChildByKey(ntv, "body") as DisplayObject
        ColorUtils.colorize(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        val top = spriteTree.addChildByKey(ntv, "top") as DisplayObject
        ColorUtils.colorize(top.requestColorTransform(), primaryColor)
        top.applyColorTransform()
        val label = spriteTree.addChildByKey(ntv, "label") as DisplayObject
        label.alpha = 0.5f
        if (design =="post") {
            val horn = spriteTree.addChildByKey(ntv, "horn") as DisplayObject
        }
    }

    /**
     * Open box wagon. Unlike the other builders it goes into content rather than container and
     * does not darken the trolley top. Its load then resolves from the field, then the template,
     * then "empty".
     */
    private fun randomiseOpenContainer() {
        val vanContainer = spriteTree.buildByKey("VanContainer") as DisplayObjectContainer
        vanContainer.x = OPEN_CONTAINER_POINT.x
        vanContainer.y = OPEN_CONTAINER_POINT.y
        (content as DisplayObjectContainer).addChild(vanContainer)
        vanContainer.name = "container"
        // The body is found by name inside the freshly built VanContainer and must exist there, or
        // the cast throws.
        val body = vanContainer.getChildByNameOrNull("body") as DisplayObject
        ColorUtils.colorize(body.requestColorTransform(), 0x61403B)
        body.applyColorTransform()
        var openContainerLoad = openContainerLoad ?: template?.openContainerLoad ?: "empty"

        // Any load other than "coal" or "sand", including "empty", leaves the box without cargo.
        if (openContainerLoad == "coal") {
            randomiseCoal()
        } else if (openContainerLoad == "sand") {
            randomiseSand()
        }
    }

    /**
     * Called only from randomiseOpenContainer when the load is "sand". Index 0 places it before
     * every child already in container, as with coal.
     */
    private fun randomiseSand() {
        val sand = spriteTree.buildByKey("Sand") as DisplayObject
        sand.x = SAND_POINT.x
        sand.y = SAND_POINT.y
        container.addChildAt(sand, 0)
        sand.name = "sand"
        ColorUtils.tint(sand.requestColorTransform(), 0xA68C3C)
    }

    /**
     * Tank wagon. Colour starts from the field, then the template, with no random fallback here.
     * The design branches below then fill it in or replace it. Example: design "well" sets
     * 0xFFDC6B and the WellLogo layer, and the body and right plate take that colour.
     */
    private fun randomiseTank() {
        softBlackTrolleyTop()
        var design = design ?: template?.design
        var primaryColor = primaryColor
        if (primaryColor==-1) primaryColor = template?.primaryColor ?: -1
        // The logo colour comes only from the template and is used only by the "oink" design.
        val logoColor = template?.logoColor ?: -1
        val tankObj = spriteTree.buildWithData("Tank") as DisplayObjectContainer
        tankObj.x = TANK_POINT.x
        tankObj.y = TANK_POINT.y
        container.addChild(tankObj)
        tankObj.name = "tank"
        val body = spriteTree.addChildByKey(tankObj, "body") as DisplayObject
        val rails = spriteTree.addChildByKey(tankObj, "rails") as DisplayObject
        val leftPlate = spriteTree.addChildByKey(tankObj, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.addChildByKey(tankObj, "rightPlate") as DisplayObject
        var logoName:String? = null
        if (design == "milk") {
            val milk = spriteTree.addChildByKey(tankObj, "milk") as DisplayObjectContainer
            val label = milk.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
        } else if (design == "chem") {
            // "chem" keeps any colour already resolved and draws from COLORS_CHEM only when it is
            // still -1.
            if (primaryColor==-1)  primaryColor = COLORS_CHEM.next()
            val chem = spriteTree.addChildWithData(tankObj, "chem") as DisplayObjectContainer
            // The icon comes from the template, else from ICONS_CHEM. checkNotNull throws if
            // neither gives one.
            val iconName = template?.iconName ?: ICONS_CHEM.next()
            spriteTree.addChildByKey(chem, checkNotNull(iconName) as String) as DisplayObject
            spriteTree.addChildByKey(chem, "stripe")
            // Each chem tank has an independent 20% chance of a dirt layer.
            if (Math.random()<0.2) spriteTree.addChildByKey(chem, "dirt")
            val label = spriteTree.addChildByKey(chem, "label") as DisplayObject
            label.data = "mirror"
        } else if (design == "sulfuric") {
            val chem = spriteTree.addChildWithData(tankObj, "chem") as DisplayObjectContainer
            val biohazard = spriteTree.addChildByKey(chem, "biohazard") as DisplayObject
            biohazard.color =  0xE1B365
            val dirt = spriteTree.addChildByKey(chem, "dirt") as DisplayObject
            dirt.color = 0x474747
            val sulfuric = spriteTree.addChildByKey(chem, "sulfuric") as DisplayObjectContainer
            val plateRight = spriteTree.addChildByKey(chem, "plateRight") as DisplayObject
            plateRight.color = 0x555555
            val label = sulfuric.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            // "sulfuric" always forces this colour, ignoring the field and the template.
            primaryColor =  0x686867
        } else if (design == "propane") {
            val chem = spriteTree.addChildWithData(tankObj, "chem") as DisplayObjectContainer
            val propane = spriteTree.addChildByKey(chem, "propane") as DisplayObjectContainer
            val plateRight = spriteTree.addChildByKey(chem, "plateRight") as DisplayObject
            plateRight.color = 0x555555
            propane.data = "mirror"
        } else if (design == "alcohol") {
            val alcohol = spriteTree.addChildByKey(tankObj, "alcohol") as DisplayObjectContainer
            alcohol.data = "mirror"
        } else if (design == "oink") {
            // With no colour set, an "oink" tank is white or dark with equal odds.
            if (primaryColor==-1) primaryColor =  if (Math.random()<0.5) 0xffffff else 0x46413A
            // labels on a white tank are drawn dark
            val labelColor = if (primaryColor==0xffffff) 0x46413A else -1
            val oink = spriteTree.addChildByKey(tankObj, "oink") as DisplayObjectContainer
            // The template's logo colour tints the whole oink group; -1 leaves the group as built.
            if (logoColor!=-1) oink.color = logoColor
            val label = oink.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            if (labelColor!=-1) label.color = labelColor
            val plateLabel = oink.getChildByNameOrNull("plateLabel") as DisplayObject
            if (labelColor!=-1) plateLabel.color = labelColor
        }
        else if (design =="vegOil") {
            val vegOil = spriteTree.addChildByKey(tankObj, "vegOil") as DisplayObjectContainer
            val label = vegOil.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            val plateLabel = vegOil.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabel.data = "mirror"
            // "vegOil" and "water" return here. Body, plates and rails then skip the final
            // colouring, and no logo is added.
            return
        } else if (design == "water") {
            val water = spriteTree.addChildByKey(tankObj, "water") as DisplayObjectContainer
            val label = water.getChildByNameOrNull("label") as DisplayObject
            label.data = "mirror"
            val plateLabel = water.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabel.data = "mirror"
            return
        } else if (design == "oil") {
            // Only "oil" shows the rails, and the rails are coloured below only when visible.
            rails.visible = true
            primaryColor =  0x46413A
            logoName = "Oil"
        } else if (design == "well") {
            primaryColor =  0xFFDC6B
            logoName = "WellLogo"
        } else if (design == "empty") {
            primaryColor =  0x46413A
        }
        // The logo is built as a separate layer and centred on the tank using the scaled
        // TANK_CENTER_POINT. The oil logo is drawn at 0.15 alpha, while the well logo stays fully
        // opaque.
        if (logoName!=null) {
            val logo = spriteTree.buildByKey(logoName) as DisplayObject
            logo.x = TANK_CENTER_POINT.x * landscapeVectorScale
            logo.y = TANK_CENTER_POINT.y * landscapeVectorScale
            if (design=="oil") logo.alpha = 0.15f
            logo.data = "mirror"
            tankObj.addChild(logo)
        }

        // The final colour goes to the body and the right plate; the left plate is never coloured.
        // Example: "empty" gives 0x46413A on both.
        ColorUtils.colorize(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        ColorUtils.colorize(rightPlate.requestColorTransform(), primaryColor)
        rightPlate.applyColorTransform()
        if (rails.visible) {
            ColorUtils.colorize(rails.requestColorTransform(), primaryColor)
            rails.applyColorTransform()
        }
    }

    private fun randomiseWood() {
        softBlackTrolleyTop()
        val wood = spriteTree.buildByKey("Wood") as DisplayObject
        wood.x = WOOD_POINT.x * landscapeVectorScale
        wood.y = WOOD_POINT.y * landscapeVectorScale
        container.addChild(wood)
        wood.name = "wood"
        ColorUtils.colorize(wood.requestColorTransform(), 0xD99647)
        wood.applyColorTransform()
        val poles = spriteTree.buildByKey("FlatCarPoles") as DisplayObject
        poles.x = FLAT_CAR_POLES_POINT.x * landscapeVectorScale
        poles.y = FLAT_CAR_POLES_POINT.y * landscapeVectorScale
        container.addChild(poles)
        poles.name = "poles"
        ColorUtils.colorize(poles.requestColorTransform(), 0x785440)
        poles.applyColorTransform()
        val flatCar = spriteTree.buildByKey("FlatCar") as DisplayObject
        flatCar.x = FLAT_CAR_POINT.x * landscapeVectorScale
        flatCar.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(flatCar)
        flatCar.name = "flatCar"
        ColorUtils.colorize(flatCar.requestColorTransform(), 0x785440)
        flatCar.applyColorTransform()
    }

    /**
     * Recolours the top of the trolley. container must already hold a child named "trolley" with a
     * child named "top", or the casts throw. Every builder except the open box calls this first.
     */
    private fun softBlackTrolleyTop() {
        val trolley = container.getChildByNameOrNull("trolley") as DisplayObjectContainer
        val top = trolley.getChildByNameOrNull("top") as DisplayObject
        ColorUtils.colorize(top.requestColorTransform(), 0x5555555)
        top.applyColorTransform()
    }

    /**
     * Entry point. When the own type is "random", the template's type is used instead. With no
     * template or a null template type it stays "random", no branch matches, and nothing is built.
     * Any other unlisted type also builds nothing.
     */
    fun randomise() {
        var type = this.type
        if (type=="random") type = template?.type ?: type
        if (type=="openContainer") {
            randomiseOpenContainer()
        } else if (type == "tank") {
            randomiseTank()
        } else if (type == "wood") {
            randomiseWood()
        } else if (type == "barrels") {
            randomiseBarrels()
        } else if (type == "ntv") {
            randomiseNtv()
        } else if (type == "container") {
            randomiseContainer()
        }
        this.type = type
    }

    /**
     * Cargo settings that a van falls back to. randomise fills the unset ones with random picks,
     * and some of its choices override values already set.
     */
    class Template {

        var design:String? = null
        var iconName:String? = null
        var textureName: String? = null
        var type:String? = null
        var primaryColor: Int = -1
        var logoColor: Int = -1
        var openContainerLoad: String = "empty"

        fun randomise() {
            // A type is drawn from vanTypeRandomiser only when none was given.
            if (type==null) type = vanTypeRandomiser.next() as String
            // NTV colour is drawn only when unset, unlike the container branch below, which always
            // replaces it.
            if (type=="ntv"&&primaryColor==-1)  primaryColor = RandomUtils.randomElement(COLORS_NTV)
            if (type=="container") {
                // Container colour is replaced on every call according to design. Designs without
                // their own palette, such as "horizon" or "green", take a random COLORS_CONTAINER
                // entry.
                if (design==null) design = containerDesignRandomiser.next() as String
                if (design=="chinese") {
                    primaryColor = COLORS_CHINESE_CONTAINER.next()
                } else if (design=="sunrise") {
                    primaryColor = COLORS_SUNRISE_CONTAINER.next()
                } else if (design=="colombos") {
                    primaryColor = COLORS_COLOMBOS_CONTAINER.next()
                } else if (design=="wheat") {
                    primaryColor = COLORS_WHEAT_CONTAINER.next()
                } else if (design == "bananas") {
                    primaryColor = COLORS_BANANAS_CONTAINER.next()
                } else {
                    primaryColor = RandomUtils.randomElement(COLORS_CONTAINER)
                }
            }
            if (type=="openContainer") {
                // The load is always redrawn from openContainerTypes, replacing the "empty"
                // default or any earlier value.
                openContainerLoad = RandomUtils.randomListElement(openContainerTypes)
            }
            if (type=="tank") {
                // Only "milk", "chem" and "oink" set a colour here. "chem" also fixes iconName, so
                // randomiseTank uses it instead of drawing from ICONS_CHEM again.
                if (design==null) design = tankDesignRandomiser.next() as String
                if (design == "milk") {
                    primaryColor = COLORS_MILK.next()
                }
                if (design == "chem") {
                    primaryColor = COLORS_CHEM.next()
                    iconName = ICONS_CHEM.next() as String
                }
                if (design == "oink") {
                    // Half of "oink" tanks are white. Dark ones get the logo colour with
                    // probability 0.7, so 0.5 × 0.7 = 35% of oink tanks have it, and white ones
                    // keep -1.
                    primaryColor =  if (Math.random()<0.5) 0xffffff else 0x46413A
                    if (primaryColor==0x46413A&&Math.random()<0.7) logoColor= 0xD77AA2
                }
            }
        }
    }
}
