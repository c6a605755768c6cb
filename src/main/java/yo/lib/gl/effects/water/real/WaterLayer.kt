package yo.lib.gl.effects.water.real

import app.config2.Log2
import app.json2.JsonUtils
import app.sky.sunLightColors
import app.sky2.ColorTable
import app.ui2.Mat2
import kotlinx.serialization.json.JsonObject
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.thread.ThreadController
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Water surface of a landscape view, from the horizon of the water config down to the bottom of
 * the view. Its colour is the water colour of the config lit by the sun and mixed with the sky
 * at the horizon. Also holds the camera of the water (for touch ripples) and the loaded water
 * textures.
 */
class WaterLayer(val landscapeView: LandscapeView) : DisplayObjectContainer() {
    enum class TextureType {
        RIPPLE, FOAM, NOISE, ICE
    }

    /**
     * Water settings of the landscape manifest ("water" object).
     */
    class Config(json: JsonObject?) {
        /**
         * Horizon of the water in landscape vector units.
         */
        val horizonLevel: Float = JsonUtils.getFloatOr(json, "horizonLevel", 0f)
        val reflectionShift: Float = JsonUtils.getFloatOr(json, "reflectionShift", 0f)
        val cameraAltitudeMeters: Float = JsonUtils.getFloatOr(json, "cameraAltitudeMeters", 10f)
        val cameraFieldOfViewDegrees: Float = JsonUtils.getFloatOr(json, "cameraFieldOfViewDegrees", 70f)
        val flowDirectionDegrees: Float = JsonUtils.getFloatOr(json, "oceanFlowDirectionDegrees", 0f)
        val color: Int = parseColor(JsonUtils.getString(json, "color")) ?: DEFAULT_COLOR

        /**
         * File name of the normal map inside the downloaded normal archive.
         */
        val normals: String = JsonUtils.getString(json, "normals") ?: "normal.png"
    }

    val config: Config = Config(findWaterJson())

    var reflection: LandscapeReflection? = null

    @JvmField
    var soundController: OceanSoundController? = null

    var showSSS = false
    var showBeach = true
    var showDeepWater = false
    var showLocalFoam = true
    var showGlobalFoam = false
    var showFoamShadow = false
    var showInteractiveWater = false

    val interactiveTouch = InteractiveRipple()

    /**
     * Surface size and aspect: width, height, width / height.
     */
    val resolution = floatArrayOf(1f, 1f, 1f)

    /**
     * Camera: altitude in meters.
     */
    val params = floatArrayOf(config.cameraAltitudeMeters)

    /**
     * Camera: focal length in screen half heights, from the field of view.
     */
    val params2 = floatArrayOf(focalLength(config.cameraFieldOfViewDegrees))

    /**
     * Camera pitch as a 2D rotation (cos, -sin, sin, cos) applied to the (y, z) direction.
     */
    var rot = Mat2(1f, 0f, 0f, 1f)
        private set

    private val surface = ColorQuad()
    private var waterMaskTexture: BitmapTexture? = null
    private val textures = HashMap<TextureType, BitmapTexture>()
    private var animationDataDir: String? = null
    private var isPreloaded = false
    private var surfaceWidth = 0f
    private var surfaceHeight = 0f
    private var isListening = false

    private val onContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            updateColor()
        }
    }

    init {
        name = "waterLayer"
        surface.name = "waterSurface"
        addChild(surface)
    }

    private fun findWaterJson(): JsonObject? {
        val info = landscapeView.landscape.info ?: return null
        return info.getManifest().water
    }

    fun isInitialized(): Boolean = isPreloaded && surfaceWidth > 0 && surfaceHeight > 0

    fun setWaterMaskTexture(texture: BitmapTexture?) {
        waterMaskTexture = texture
    }

    fun setSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }

    fun setSize(width: Float, height: Float) {
        surfaceWidth = width
        surfaceHeight = height
        layout()
    }

    /**
     * Loads a water texture from a file; a texture of the same type is replaced.
     */
    fun loadTexture(type: TextureType, path: String) {
        if (!File(path).exists()) {
            Log2.i("WaterLayer.loadTexture(), file missing, path=$path")
            return
        }
        val stage = stage ?: return
        val texture = BitmapTexture(stage.renderer.textureManager, path, 1)
        textures.put(type, texture)?.dispose()
    }

    fun getTexture(type: TextureType): BitmapTexture? = textures[type]

    /**
     * Remembers the folder of the geometric waves animation, read by the wave renderer.
     */
    fun loadGeoWavesAnimationData(dir: String) {
        animationDataDir = if (File(dir).isDirectory) dir else null
    }

    fun getAnimationDataDir(): String? = animationDataDir

    /**
     * The preload ended, with or without the downloaded textures.
     */
    fun afterPreload() {
        isPreloaded = true
        layout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (!isListening) {
            landscapeView.context.onChange.add(onContextChange)
            isListening = true
        }
        layout()
    }

    override fun doStageRemoved() {
        if (isListening) {
            landscapeView.context.onChange.remove(onContextChange)
            isListening = false
        }
        super.doStageRemoved()
    }

    override fun doDispose() {
        if (isListening) {
            landscapeView.context.onChange.remove(onContextChange)
            isListening = false
        }
        for (texture in textures.values) texture.dispose()
        textures.clear()
        soundController?.dispose()
        soundController = null
        interactiveTouch.dispose()
        super.doDispose()
    }

    private fun layout() {
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        val horizonY = config.horizonLevel * landscapeView.vectorScale
        val top = horizonY.coerceIn(0f, surfaceHeight)
        surface.x = 0f
        surface.y = top
        surface.setSize(surfaceWidth, surfaceHeight - top)
        resolution[0] = surfaceWidth
        resolution[1] = surfaceHeight - top
        resolution[2] = if (resolution[1] > 0) resolution[0] / resolution[1] else 1f
        updateCamera(top)
        updateColor()
    }

    /**
     * Pitches the camera down so that the horizon line of the water lands where the config puts
     * it: the farther the horizon is from the middle of the surface, the steeper the pitch.
     */
    private fun updateCamera(horizonY: Float) {
        val halfHeight = surfaceHeight / 2
        if (halfHeight <= 0) return
        val offset = (halfHeight - horizonY) / halfHeight
        val pitch = kotlin.math.atan(offset / params2[0])
        val c = cos(pitch)
        val s = sin(pitch)
        rot = Mat2(c, -s, s, c)
    }

    private fun updateColor() {
        val sky = landscapeView.skyModel
        val elevation = sky.getSunElevation()
        val light = sunLightColors[elevation]
        var color = multiply(config.color, light)
        val horizonSky = sky.getGradientColor(255)
        if (horizonSky != -1) {
            color = ColorTable.mixRgb(color, horizonSky, 0.3f)
        }
        val weather = landscapeView.context.weather
        // Clouds grey the water, up to 30% under a full cover.
        val cloudiness = weather.sky.getCloudiness()
        if (!cloudiness.isNaN() && cloudiness > 0) {
            color = ColorTable.mixRgb(color, 0x707a80, 0.3f * min(1f, cloudiness))
        }
        surface.setColor(color and 0xffffff)
    }

    companion object {
        const val DEFAULT_COLOR = 0x0d6ea6

        /**
         * Wind above this speed (m/s) gives the roughest water.
         */
        private const val MAX_WIND_SPEED = 15f

        /**
         * Wind speed as 0..1 of the roughest water; the sign of the speed is dropped.
         */
        @JvmStatic
        fun normalizeWindSpeed(speed: Float): Float {
            if (speed.isNaN()) return 0f
            return min(1f, kotlin.math.abs(speed) / MAX_WIND_SPEED)
        }

        private fun focalLength(fieldOfViewDegrees: Float): Float {
            val half = (fieldOfViewDegrees.coerceIn(1f, 179f) / 2) * PI.toFloat() / 180f
            return 1f / tan(half)
        }

        private fun parseColor(text: String?): Int? {
            if (text == null) return null
            val hex = text.removePrefix("#").removePrefix("0x")
            return hex.toLongOrNull(16)?.toInt()
        }

        /**
         * Channel-wise product of two 0xRRGGBB colours.
         */
        private fun multiply(c1: Int, c2: Int): Int {
            var result = 0
            var shift = 0
            while (shift <= 16) {
                val a = (c1 ushr shift) and 0xff
                val b = (c2 ushr shift) and 0xff
                result = result or ((a * b / 255) shl shift)
                shift += 8
            }
            return result
        }
    }
}
