/*
 * Plays three looped ocean sounds whose volumes follow the normalized wind speed in the landscape
 * weather. Play state enables or disables the loops, and run state starts or stops them. The
 * landscape onChange listener is attached only while both run and play hold, and each change event
 * recomputes all three volumes. LoadTask loads the three ogg files into its sound pool and builds
 * a running controller once loading succeeds.
 */
package yo.lib.gl.effects.water.real

import android.media.SoundPool
import audio.SoundPoolFactory
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import app.landscape4.LandscapeContext
import app.math.MathUtil
import rs.lib.file.ZipDownloadTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.task2.TaskEvent
import rs.lib.sound.SoundItem
import rs.lib.sound.SoundLoadTask
import sound.SingleSound
import thread.ThreadController
import app.precipitation.Wind
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

/**
 * The superclass gets the context's sound manager, and construction throws IllegalStateException
 * when that manager is null.
 */
class OceanSoundController(val landscapeContext: LandscapeContext, val pool: SoundPool, val map: Map<String, Int>) : SoundItem(landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")) {

    private val loop1: SingleSound
    private val loop2: SingleSound
    private val loop3: SingleSound

    init {
        loop1 = SingleSound(soundManager, pool, map.getValue("ocean1.ogg"))
        loop2 = SingleSound(soundManager, pool, map.getValue("ocean2.ogg"))
        loop3 = SingleSound(soundManager, pool, map.getValue("ocean3.ogg"))
        // The loops start silent until updateVolume sets their levels, which happens only while
        // running and playing.
        loop1.volume = 0f
        loop2.volume = 0f
        loop3.volume = 0f

        loop1.enabled = isPlay()
        loop2.enabled = isPlay()
        loop3.enabled = isPlay()
    }

    override fun doDispose() {
        loop1.dispose()
        loop2.dispose()
        loop3.dispose()

        // Removing the listener here covers disposal while it is still subscribed.
        landscapeContext.onChange.removeFunction(::onLandscapeContextChange)
    }

    override fun doPlay(play: Boolean) {
        loop1.enabled = play
        loop2.enabled = play
        loop3.enabled = play

        updateStageListener()

        if (play && isRun()) {
            updateVolume()
        }
    }

    override fun doRun(run: Boolean) {
        loop1.setRunning(run)
        loop2.setRunning(run)
        loop3.setRunning(run)

        if (run && isPlay()) {
            updateVolume()
        }

        updateStageListener()
    }

    fun onLandscapeContextChange(e: DeltaEvent?) {
        updateVolume()
    }

    fun updateStageListener() {
        val listenToStage: Boolean = isRun() && isPlay()

        // Returns early when the subscription already matches the wanted state, so the listener is
        // never added twice.
        if (listenToStage == landscapeContext.onChange.containsFunction(::onLandscapeContextChange)) return

        if (listenToStage) {
            landscapeContext.onChange.addFunction(::onLandscapeContextChange)
        } else {
            landscapeContext.onChange.removeFunction(::onLandscapeContextChange)
        }
    }

    fun updateVolume() {
        val wind: Wind = landscapeContext.weather.wind

        // windK falls back to 0 when no speed is provided; windKExp is windK raised to 1.5.
        val windK = if (wind.speed.isProvided()) WaterLayer.normalizeWindSpeed(wind.speed.value) else 0f
        val windKExp = windK.pow(1.5f)

        // breeze weight, highest at medium wind
        val windConstK = 1 - abs(windKExp - 0.5f) * 2

        // calibration
        val baseVolume = 1f

        // Example: at windKExp 0.5, windConstK is 1, so breezeFloor is 0.2, loop1 is 0.02, loop2
        // is 0.24 and loop3 is 0.1. At windKExp 0, windConstK is 0, so loop1 is 0.1 and loop2 and
        // loop3 are 0.
        val breezeFloor = (1 - windConstK * 0.8f) * baseVolume  // breeze 'floor'
        loop1.volume = .2f * (1 - windKExp) * breezeFloor * max(MathUtil.clamp01(10 * windKExp), 0.5f) // low waves
        loop2.volume = windConstK * baseVolume * .8f * .3f // breeze
        loop3.volume = baseVolume * breezeFloor * windKExp
    }

    class LoadTask(val context: LandscapeContext, dir: File) : SoundLoadTask(SoundPoolFactory.createSoundPool(3, 3, 0), dir, arrayOf("ocean1.ogg", "ocean2.ogg", "ocean3.ogg")) {

        var soundController: OceanSoundController? = null

        protected override fun doStart() {
            markFileUsage()
            super.doStart()
        }

        protected override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // The controller is built only after a successful load with at least one mapped sound;
            // its init calls map.getValue, which throws if any of the three names is missing.
            if (isSuccess() && map.size > 0) {
                val controller = OceanSoundController(context, pool, map)
                controller.isRun = true
                soundController = controller
            }
        }

        private fun markFileUsage() {
            ThreadController.get().checkThread()
            val repo: AppdataRepository = YoRepository.appDataRepository
            repo.markFileUsage("water/ocean_sound_pack_0", AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)
        }
    }

    companion object {
        fun createDownloadTask(): ZipDownloadTask {
            return ZipDownloadTask("ocean_sound_pack", 0, "http://appdata.skyview.example/water", "appdata/water")
        }
    }
}
