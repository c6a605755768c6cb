/*
 * Bundles one-off actions that work through the owning MainFragment. The actions throw a test
 * exception when a debug flag is set, write a boolean option, and start a guide in instant, quiet
 * mode with its dialog shown. Two more open a fixed landscape, one by URL and one through a
 * scroll-to bundle. Each method stands alone and needs no call order.
 */
package app.backstack

import android.os.Bundle
import app.config2.DebugFlags
import app.config2.Task2
import app.main.AppBase
import app.guide.GuideController
import app.guide.NewLandscapesGuide
import app.settings2.GeneralOptions
import java.util.Random

class DebugActions(private val fragment: MainFragment) {
    private val rnd = Random()
    /**
     * Read through the fragment on every access, so it reflects whatever app the fragment holds at
     * call time.
     */
    private val appController: AppBase get() = fragment.app

    private fun throwTestException() {
        throw IllegalStateException("test")
    }

    private class NoOpTask : Task2 {
        override fun run() {
        }
    }

    fun noop() {}

    fun crashIfDebug() {
        if (DebugFlags.isDebugCrashEnabled) {
            // A no-op task is posted to the thread controller first, and then the exception is
            // thrown on the calling thread.
            appController.threadController.postTask(NoOpTask())
            throwTestException()
        }
    }

    fun markUpgradeDone() {
        GeneralOptions.setBoolean("upgraded_to_2_29_10", true)
    }

    fun enableDebugOptions() {
        val guideController: GuideController = fragment.guideController
        val guide = NewLandscapesGuide(guideController)
        guide.instant = true
        guide.showDialog = true
        guide.quiet = true
        guideController.startGuide2(guide)
    }

    fun openAmericanaLandscape() {
        fragment.router.openUrl("http://landscape.example/l/americana#commento-c5d558bd51e139009346a83dca6390689ffbdf1d768d51d4771a63afd2b6b9e0")
    }

    fun scrollToLandscape() {
        val bundle = Bundle()
        bundle.putString("extra_scroll_to_landscape", "http://landscape.example/l/2866")
        bundle.putBoolean("extra_scroll_to_middle", true)
        // The UI is locked before the landscapes screen opens, with a bundle asking it to scroll
        // to the given landscape and center it.
        fragment.lockUi()
        fragment.landscapeController.openLandscapes(bundle, null)
    }
}
