package yo.lib.gl.stage.landscape

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import animal.OceanLandscape
import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.core.UiAtlasLoader
import app.gradient.TouchInputEvent
import app.i18n.Localization
import app.house3.BalconyHousePart
import app.interpolator.RainSheetBase
import app.landscape.LandscapeCatalog
import app.landscape.content.LightSwitchPart
import app.landscape4.LandscapeContext
import app.location.LocationController
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.moment.MomentModel
import core.AppContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import render.GlFrameDriver
import render.GlRenderer
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureQuad
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadControllers
import sound.SingleSound
import sound.SoundEngine
import torrivo.SeaLandscapePart
import torrivo.YachtSpawner
import server.ServerConfig
import app.json2.JsonUtils
import weatherserver.WeatherServer
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import yo.lib.gl.town.house.House
import yo.lib.gl.town.house.Room
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.time.Duration

/**
 * The landscape on the stage (no GL: the frame driver draws on the view's GL thread, where the
 * landscape, its model and their changes live) for London: the code-only sky
 * landscape the host shows, its sky by the sun, the precipitation effect by the weather, and the
 * moment taking the weather of the forecast hour it is moved to; a house's light switch tints its
 * snow and body by the room light; summer waves on water are lit as the ground.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeOnStageTest {
    private lateinit var renderer: GlRenderer
    private lateinit var driver: GlFrameDriver
    private lateinit var location: LocationController
    private lateinit var momentModel: MomentModel
    private lateinit var context: LandscapeContext
    private lateinit var host: LandscapeHost

    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs the main looper and GL frames while background work (the weather download from the
     * local server, texture decoding) ends.
     */
    private fun settle(steps: Int = 10) {
        repeat(steps) {
            Thread.sleep(30)
            idle()
            driver.drawFrame()
        }
    }

    private fun <T> onGl(block: () -> T): T = driver.call(block)

    @Before
    fun setUp() {
        // A failure inside a scheduled validation fails the test instead of being only reported.
        DebugFlags.rethrowExceptions = true
        WeatherServer.start()
        ServerConfig.configure("https://android1.weatherhost.example", "test-client")
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        AppContext.init(app)
        val main = AndroidThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.setMainController(main)
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        val view = GLSurfaceView(app)
        renderer = GlRenderer("test", view) { r -> CoreGlView(r) }
        view.setRenderer(renderer)
        driver = GlFrameDriver(renderer, 320, 200)
        driver.start()
        driver.drawFrame()
        val stage = checkNotNull(renderer.stage) as CoreGlView
        // The core textures (sky atlas, shared and aircraft sprite trees, sky textures) through
        // the program's own loader, as the app loads them at start.
        val textures = onGl { stage.coreTexturesRepo.load(renderer).also { it.start() } }
        settle()
        assertTrue(onGl { textures.isSuccess })

        // London, at GMT.
        val info = LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"Europe/United Kingdom",
            "latitude":"51.5","longitude":"-0.12","e_time_zone":"+00:00"}}"""
        )
        LocationInfoCollection.addInfo(info)
        // The screen's location is made on the GL thread and selected from the main thread.
        location = onGl { LocationController(LocationManager2(), "test") }
        location.selectLocation("gn:2643743")
        settle()
        onGl {
            momentModel = MomentModel(location, "test")
            context = LandscapeContext(renderer, momentModel, null)
            host = LandscapeHost(context)
            stage.addChild(host)
            host.setSize(320f, 200f)
        }
        settle()
    }

    @After
    fun tearDown() {
        DebugFlags.rethrowExceptions = false
        driver.stop()
        WeatherServer.stop()
    }

    /**
     * Weather as the server sends it (sky), updated now.
     */
    private fun setCurrentWeather(sky: String) {
        val json = """{"updateTime":{"value":"${System.currentTimeMillis()}"},"temperature":{"value":"12"},"sky":$sky}"""
        onGl { location.updater.weatherCache.setJson(JsonUtils.parseObject(json)) }
        settle()
    }

    private fun rainSheets(): Int = onGl { rainSheets(checkNotNull(renderer.stage)) }

    private fun rainSheets(dob: DisplayObject): Int {
        var n = if (dob is RainSheetBase && dob.isVisible()) 1 else 0
        if (dob is DisplayObjectContainer) for (c in ArrayList(dob.children)) n += rainSheets(c)
        return n
    }

    private fun brightness(color: Int): Int =
        ((color shr 16) and 0xff) + ((color shr 8) and 0xff) + (color and 0xff)

    @Test
    fun theHostShowsTheSkyLandscapeAttachedOnTheStage() {
        val landscape = onGl { host.landscape }
        assertTrue(onGl { landscape.isAttached })
        assertEquals(renderer.stage, landscape.stage)
        // Native landscapes without their art in the assets open as the shipped plain one; the
        // code-only sky stays itself.
        assertEquals("assets://landscape/plain", PlainLandscape.resolve("com.yowindow.village"))
        assertEquals("com.yowindow.sky", PlainLandscape.resolve("com.yowindow.sky"))
    }

    @Test
    fun theShippedArtHoldsTheFramesTheCodeAsksFor() {
        val repo = (renderer.stage as CoreGlView).coreTexturesRepo
        assertNotNull(repo.atlas.findFrame("moon_phase_15"))
        val tree = checkNotNull(repo.getSpriteTreeTask().spriteTree)
        assertTrue(tree.buildByKey("Heart") is Sprite)
        val night = tree.buildByKey("PumpkinNight") as DisplayObjectContainer
        assertNotNull(night.getChildByNameOrNull("innerGlow"))
        assertEquals(2, tree.getTextures("Puff2").size)
        val lightning = onGl { TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2).also { it.start() } }
        settle()
        assertNotNull(lightning.atlas.findFrame("lightening_07"))
    }

    @Test
    fun skyAtNoonIsBrighterThanAtNight() {
        val moment = momentModel.moment
        // 21 June 2026, local (GMT) noon and midnight.
        onGl {
            moment.setLocalTime(1782000000000L + 12 * 3600000L)
            moment.notifyChanged()
        }
        settle()
        val skyModel = onGl { host.landscape.view.skyModel }
        val noonTop = onGl { skyModel.getGradientColor(0) }
        val noonAir = context.fog.skyColor
        assertTrue(onGl { momentModel.astro.getSunState().position.elevation } > 50)

        onGl {
            moment.setLocalTime(1782000000000L)
            moment.notifyChanged()
        }
        settle()
        val nightTop = onGl { skyModel.getGradientColor(0) }
        assertTrue(onGl { momentModel.astro.getSunState().position.elevation } < 0)
        assertTrue("noon ${Integer.toHexString(noonTop)}, night ${Integer.toHexString(nightTop)}",
            brightness(noonTop) > brightness(nightTop))
        // The air (fog) colour of the landscape follows the sun as well.
        assertTrue(brightness(noonAir) > brightness(context.fog.skyColor))
    }

    @Test
    fun theMoonIsDrawnWhereTheMoonStandsNotTheSun() {
        setCurrentWeather("""{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}}""")
        // Local (GMT) midnight, 3 January 2026, near full moon: the moon high, the sun far below.
        onGl {
            momentModel.moment.setLocalTime(1767398400000L)
            momentModel.moment.notifyChanged()
        }
        settle()
        val moon = onGl { momentModel.astro.getSunMoonState().moon }
        assertTrue(onGl { momentModel.astro.getSunState().position.elevation } < 0)
        assertTrue(moon.elevation > 20)
        val skyModel = onGl { host.landscape.view.skyModel }
        val moonView = onGl {
            (host.landscape.skyPart.sky.getChildByNameOrNull("moonBox") as sky.MoonBox).moonView
        }
        assertTrue(onGl { moonView.isVisible })
        // Above the horizon (the sky's height), at the moon's azimuth across the sky's width.
        assertTrue("moon y ${moonView.y}, horizon ${skyModel.getHeight()}", onGl { moonView.y } < skyModel.getHeight())
        assertEquals(skyModel.getWidth() * moon.azimuth.toFloat() / 360, onGl { moonView.x }, 1f)
    }

    @Test
    fun airborneSnowIsLitByTheSkyNotBlack() {
        // Local (GMT) noon, 21 June 2026, with no thunder.
        onGl {
            momentModel.moment.setLocalTime(1782000000000L + 12 * 3600000L)
            momentModel.moment.notifyChanged()
        }
        settle()
        val ground = FloatArray(8)
        val snow = FloatArray(8)
        onGl {
            context.applyColorTransform(ground, 200f)
            context.applyColorTransform(snow, 200f, "air_snow")
        }
        // Only less saturated than the ground: the same sky light, not lightness 0.
        assertTrue("ground ${ground.toList()}, air snow ${snow.toList()}",
            snow[0] + snow[1] + snow[2] > (ground[0] + ground[1] + ground[2]) / 2)
    }

    @Test
    fun summerWavesAreLitAsTheGroundNotAsSnow() {
        // A clear summer evening (21 June 2026, 19:30 GMT) at 12 degrees, warm enough for waves.
        setCurrentWeather("""{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}}""")
        onGl {
            momentModel.moment.setLocalTime(1782000000000L + 19 * 3600000L + 1800000L)
            momentModel.moment.notifyChanged()
        }
        settle()
        val water = object : AnimatedWaterPart("water", null) {
            override fun doInitWater() {
                myWater.setWaveSheet(WaveSheet(CoreGlView.getThreadInstance().coreTexturesRepo.waveTexture.texture as GlTexture))
            }
        }
        onGl { host.landscape.view.add(water) }
        settle()
        val ground = FloatArray(8)
        onGl { context.applyColorTransform(ground, 0f, "ground") }
        assertArrayEquals(ground, onGl { water.water.waveSheet.ctVector }, 0f)
    }

    @Test
    fun theOceanWaveSoundPlaysWhileTheOceanPlays() {
        // The ocean with its catalog info on the GL thread, in a context with sound.
        LandscapeCatalog.registerAll()
        val info = onGl { LandscapeInfo("com.yowindow.ocean").also { it.syncToMainInfo() } }
        settle()
        val ocean = onGl {
            OceanLandscape().also {
                it.init(LandscapeContext(renderer, momentModel, SoundEngine("sound")), info)
                it.isPlay = true
            }
        }
        val sound = OceanLandscape::class.java.getDeclaredField("sound")
            .apply { isAccessible = true }.get(ocean) as SingleSound?
        assertTrue(onGl { sound?.playing == true })
        onGl { ocean.isPlay = false }
        assertFalse(onGl { checkNotNull(sound).playing })
    }

    @Test
    fun rainInTheWeatherShowsThePrecipitation() {
        setCurrentWeather("""{"clouds":{"value":"partlyCloudy"},"precipitation":{"mode":"no"}}""")
        assertFalse(momentModel.weather.sky.precipitation.isRain)
        assertEquals(0, rainSheets())

        setCurrentWeather("""{"clouds":{"value":"overcast"},
            "precipitation":{"mode":"rain","intensity":"regular"}}""")
        assertTrue(momentModel.weather.sky.precipitation.isRain)
        assertEquals(1, rainSheets())
        assertEquals(1f, momentModel.weather.sky.getOvercastLevel())
    }

    @Test
    fun movingTheMomentToAForecastHourShowsItsWeather() {
        setCurrentWeather("""{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}}""")
        val hour = 3600000L
        val start = (System.currentTimeMillis() / hour + 1) * hour
        val finish = app.datetime.TimeUtils.formatTime(start + 6 * hour)
        // As the server sends them: the last interval says when the forecast ends.
        fun interval(t: Long, clouds: String, mode: String, last: Boolean = false) =
            """{"start":"${app.datetime.TimeUtils.formatTime(t)}",${if (last) "\"finish\":\"$finish\"," else ""}
            "sky":{"clouds":{"value":"$clouds"},"precipitation":{"mode":"$mode","intensity":"regular"}}}"""
        val forecast = """{"intervals":{"interval":[${interval(start, "clear", "no")},
            ${interval(start + 3 * hour, "overcast", "rain", true)}], "finish":"$finish"}}"""
        location.updater.forecastCache.setJson(JsonUtils.parseObject(forecast))
        settle()
        assertFalse(momentModel.weather.sky.precipitation.isRain)

        onGl {
            momentModel.moment.setGmt(start + 4 * hour)
            momentModel.moment.notifyChanged()
        }
        settle()
        assertTrue(momentModel.weather.sky.precipitation.isRain)
        assertEquals(1, rainSheets())

        onGl {
            momentModel.moment.setGmt(start + hour)
            momentModel.moment.notifyChanged()
        }
        settle()
        assertFalse(momentModel.weather.sky.precipitation.isRain)
        assertEquals(0, rainSheets())
    }

    @Test
    fun aLightSwitchTintsItsSnowAtEverySwitchOfTheRoomLight() {
        // at night, a cafe whose snow and body the room light tints
        onGl {
            momentModel.moment.setLocalTime(1782000000000L)
            momentModel.moment.notifyChanged()
        }
        settle()
        val model = object : BalconyHousePart("house", 1f) {
            val shop = Room(House(this), Room.SHOP)
            override fun getRoom(): Room = shop
        }
        val cafe = DisplayObjectContainer().also { it.name = "cafe" }
        val snow = DisplayObjectContainer().also { it.name = "snow" }
        val body = DisplayObjectContainer().also { it.name = "body" }
        onGl {
            cafe.addChild(snow)
            cafe.addChild(body)
            host.landscape.view.getContainer().addChild(cafe)
            host.landscape.view.add(LightSwitchPart("cafe", model))
        }
        settle()
        val snowOff = onGl { snow.colorTransform!!.clone() }
        fun switch(on: Boolean) = onGl {
            model.getRoom().light.debugOn = on
            model.getRoom().light.update()
        }
        // lit, the snow takes the light's tint as the body does; dark again, its own snow tint
        switch(true)
        assertArrayEquals(onGl { body.colorTransform }, onGl { snow.colorTransform }, 0f)
        switch(false)
        assertArrayEquals(snowOff, onGl { snow.colorTransform }, 0f)
    }

    @Test
    fun yachtsSetSailWhenTheRainStopsByDay() {
        // Local (GMT) noon, 21 June 2026, the yachts' waking hours; rain wants no yachts.
        onGl {
            momentModel.moment.setLocalTime(1782000000000L + 12 * 3600000L)
            momentModel.moment.notifyChanged()
        }
        setCurrentWeather("""{"clouds":{"value":"overcast"},
            "precipitation":{"mode":"rain","intensity":"regular"}}""")
        // The sea with its yacht spawner alone, in front of its three layers, a yacht drawn as
        // a shipped frame.
        val frame = (renderer.stage as CoreGlView).coreTexturesRepo.atlas.findFrame("moon_phase_15")
        val sea = object : SeaLandscapePart() {
            override fun buildDobForKey(key: String?): DisplayObject? = TextureQuad(frame)
        }
        val spawner = sea.children.first { it is YachtSpawner }
        sea.children.filter { it !== spawner }.forEach { sea.remove(it) }
        onGl {
            val seaDob = DisplayObjectContainer().also { it.name = "sea_mc" }
            for (i in 1..3) seaDob.addChild(DisplayObjectContainer().also { it.name = "steep${i}_mc" })
            host.landscape.view.getContainer().addChild(seaDob)
            host.landscape.view.add(sea)
        }
        settle()
        assertEquals(0, onGl { spawner.children.size })

        // 12 degrees and no rain want 3 yachts.
        setCurrentWeather("""{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}}""")
        assertEquals(3, onGl { spawner.children.size })
    }

    @Test
    fun anAtlasAskedForWhileItLoadsIsHandedOverOnceLoaded() {
        val got = ArrayList<TextureAtlas?>()
        onGl {
            val task = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
            task.start()
            task.whenReady(object : TextureAtlasLoadTask.ReadyCallback {
                override fun onReady(atlas: TextureAtlas?) {
                    got.add(atlas)
                }
            })
        }
        settle()
        assertEquals(1, got.size)
        assertNotNull(got[0]?.findFrame("lightening_07"))
    }

    /** The HUD's atlas, loaded and handed to the view as the app does at start. */
    private fun loadUiAtlas() {
        val loader = onGl { UiAtlasLoader(renderer).also { it.start() } }
        settle()
        onGl { CoreGlView.getThreadInstance().uiAtlas = checkNotNull(loader.getAtlas()) }
    }

    /** The time bar's minute timer ticks while the bar is not on a stage. */
    @Test
    fun aTimeBarOffTheStageOutlivesItsMinuteTick() {
        loadUiAtlas()
        onGl {
            // Its timers tick on the main looper, whose clock the test moves.
            Dispatcher.override = ThreadControllers.mainController
            try {
                TimeBar(location, momentModel)
            } finally {
                Dispatcher.override = null
            }
        }
        idle(61_000)
    }

    /** A drag in a right-to-left language is the mirror of the same drag left to right. */
    @Test
    fun aDragInARightToLeftLanguageMirrorsTheLeftToRightOne() {
        loadUiAtlas()
        // Where the cursor is drawn after a press, a move past the touch slop (so the dispatcher
        // marks it captured) and a drag on, on a bar 1000 px wide.
        fun drag(rtl: Boolean, vararg xs: Float): Float = onGl {
            Localization.isRtl = rtl
            try {
                val bar = TimeBar(location, momentModel)
                bar.setSize(1000f, 60f)
                fun touch(action: Int, x: Float) = TouchInputEvent(MotionEvent.obtain(0L, 0L, action, x, 30f, 0), 0L)
                bar.motion(touch(MotionEvent.ACTION_DOWN, xs[0]))
                for (x in xs.drop(1)) bar.motion(touch(MotionEvent.ACTION_MOVE, x).also { it.isCaptured = true })
                bar.rtl(bar.getXForTime(bar.moment.getCurrentLocalTime()))
            } finally {
                Localization.isRtl = false
            }
        }
        val leftToRight = drag(false, 400f, 410f, 600f)
        assertEquals(1000f - leftToRight, drag(true, 600f, 590f, 400f), 1f)
    }
}
