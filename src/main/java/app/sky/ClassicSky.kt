/*
 * Builds a sky as a stack of child layers, added in a fixed order. It follows the SkyModel
 * inherited from SkyLayerBase through delta events, which move, resize, rescale, show or hide it
 * and the overcast layer. Textures come from two load tasks through the atlas and overcastTexture
 * getters, which have no backing fields, so init can read them even though they are declared below
 * it. Both tasks must already hold their results when the sky is built. Touch-end motions on the
 * sky sheet are passed to the stars only while the sky is on stage.
 */
package app.sky

import app.effects.StarrySky
import app.lightning.LighteningBox
import app.sky.clouds.CloudSkyContainer
import app.sky.clouds.Overcast
import app.sky2.SkyEvent
import rainbow.RainbowFeature
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.MoonBox
import sky.SunBox
import sky.plane.PlaneBoundsLayer
import sky.plane.PlaneLayer
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView

class ClassicSky(
        private val landscapeView: LandscapeView,
        private val atlasLoadTask: TextureAtlasLoadTask,
        private val overcastTextureLoadTask: BaseTextureTask
) : SkyLayerBase(landscapeView.context) {
    private lateinit var skySheet: SkyView
    private lateinit var sunLayer: StarrySky
    private lateinit var moonLayer: MoonBox
    private lateinit var cloudLayer: SunBox
    
    lateinit var starsLayer: PlaneLayer
    
    lateinit var overcastLayer: CloudSkyContainer
    private lateinit var skyBackground: Overcast
    lateinit var atmosphere: LighteningBox
    private lateinit var fog: RainbowFeature


    init {
        name = "ClassicSky"
        skySheet = SkyView(skyModel)
        addChild(skySheet)

        sunLayer = StarrySky(this)
        addChild(sunLayer)

        moonLayer = MoonBox(this)
        addChild(moonLayer)
        moonLayer.setVisible(true)

        cloudLayer = SunBox(this)
        addChild(cloudLayer)
        cloudLayer.setVisible(true)

        // starsLayer is nested in PlaneBoundsLayer, not added to the sky directly.
        val boundsLayer: DisplayObjectContainer = PlaneBoundsLayer(this)
        addChild(boundsLayer)
        starsLayer = PlaneLayer(this)

        boundsLayer.addChild(starsLayer)


        overcastLayer = CloudSkyContainer(this, this.atlas)
        addChild(overcastLayer)
        // Overcast visibility follows skyModel.isEnabled() and is refreshed only on full-change
        // events.
        overcastLayer.setVisible(skyModel.isEnabled())

        skyBackground = Overcast(this, overcastTexture)
        addChild(skyBackground)

        atmosphere = LighteningBox(this)
        addChild(atmosphere)

        fog = RainbowFeature(this)
        addChild(fog)

        // The initial scale and visibility come from the model and the view; onDeltaEvent updates
        // both later.
        scale = skyModel.getScale()
        isVisible = landscapeView.wantSky
    }

    val atlas: TextureAtlas
        get() = atlasLoadTask.atlas
    val overcastTexture: Texture
        get() = overcastTextureLoadTask.texture

    override fun onDeltaEvent(e: DeltaEvent) {
        // Every delta from the model must be a SkyEvent, or the cast throws ClassCastException.
        val event = e.delta as SkyEvent
        if (event.positionChanged() || event.allChanged) {
            x = skyModel.getOffsetX()
            y = skyModel.getOffsetY()
        }
        if (event.sizeChanged || event.allChanged) {
            // -1 means the sky size is not known yet
            if (skyModel.getWidth() != -1f) {
                // One unit is added to each side here, but doContentVisible does not add it; a 800
                // by 600 model gives 801 by 601 after an event, then 800 by 600 when the content
                // is shown again.
                setSize(skyModel.getWidth() + 1, skyModel.getHeight() + 1)
            }
            setScale(skyModel.getScale())
        }
        if (event.allChanged) {
            overcastLayer.setVisible(skyModel.isEnabled())
        }
        // Visibility is rechecked on every event, whatever the event's flags.
        isVisible = landscapeView.wantSky
    }

    override fun doContentVisible(visible: Boolean) {
        // Hiding changes nothing; showing re-applies the size and scale once the model width is
        // known.
        if (!visible) return
        if (skyModel.getWidth() != -1f) {
            setSize(skyModel.getWidth(), skyModel.getHeight())
            setScale(skyModel.getScale())
        }
    }

    override fun doLayout() {
        // Stretches every ValidatedDisplayObject child to the sky's current width and height.
        applyBounds()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The motion handler is added on stage entry and removed on stage exit, so it runs only
        // while the sky is staged.
        skySheet.onMotion.add(::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        skySheet.onMotion.remove(::onSkySheetMotion)
    }
    
    
    private fun onSkySheetMotion(e: RsMotionEvent?) {
        // The cast fails on a null event.
        val u = e as RsMotionEvent
        u.bubbles = true
        // Only live, unstopped touch-end events notify the stars; the event still bubbles either
        // way.
        if (!u.isTouchEnd || u.isStopped) return
        sunLayer.stars.onSkyMotion()
    }

    /**
     * A reflection item whose pivotY reads the sky model's current height, so the pivot follows
     * the sky's size.
     */
    class ClassicSkyPivot(private val sky: ClassicSky) : LandscapeReflection.ReflectionItem(sky) {
        override var pivotY: Float
            get() = sky.skyModel.getHeight()
            set(value) {
                super.pivotY = value
            }


        private val pivotHeightMatrix = Matrix2()

    }
}
