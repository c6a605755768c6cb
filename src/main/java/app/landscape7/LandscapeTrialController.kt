/*
 * A LandscapeController for the app that tracks daily trial use of locked premium landscapes and
 * keeps egg-hunt state in step with storage. onLandscapeOpened filters out the sky landscape, role
 * 2 and unlocked cases. checkTrialLandscape then advances the trial counter and may start the
 * trial guide on the main fragment. attach loads egg-hunt state and subscribes a save listener,
 * which detach removes.
 */
package app.landscape7

import app.backstack.MainFragment
import app.config.AppRegistry
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.config2.ThreadRunnable
import app.core.HostController
import app.datetime.TimeUtils
import app.guide.LandscapeTrialHandler
import app.landscape3.LandscapeController
import app.landscape4.LandscapeContext
import app.main.AppBase
import app.settings2.DebugSettings
import app.settings2.EggHuntStorage
import app.settings2.GeneralOptions
import core.AppContext
import app.device.DeviceInfo
import render.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.model.repository.Options
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LandscapeTrialController(private val app: AppBase) : LandscapeController(LandscapeContext(app.glHost.glSurfaceView.renderer as GlRenderer, app.model.momentModel, app.soundManager)) {
    /**
     * Fires on each egg model change; it saves egg-hunt state, then writes options.
     */
    private val resetListener: EventListener<Any?> =
        EventListener<Any?> {
            val eggModel = host.context.light
            AppContext.Instance.app.threadController.run {
            EggHuntStorage.saveEggHunt(eggModel)
            Options.write.apply()
            }
        }

    /**
     * The context is inactive on desktop devices, and onApplySettings keeps it that way there.
     */
    init {
        context.name = "App"
        context.tag = "clip"
        context.role = app.role
        context.active = !DeviceInfo.isDesktop
        viewInfo = app.tiltController
    }

    private fun checkTrialLandscape(landscapeId: String) {
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        var trialDaysCounter = landscapeInfo.trialDaysCounter
        // One trial day is 24 h normally and one minute in verbose mode.
        val period = if (DebugFlags.verbose) (60 * 1000).toLong() else (24 * 60 * 60 * 1000).toLong()
        if (trialDaysCounter < 0) {
            ErrorReporter.report(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }

        val oldTimestamp = landscapeInfo.trialTimestamp
        var notify = false
        val time = Dispatcher.currentTime()
        // Trace with a one-day period: counter 3 and a timestamp 25 h old give counter 2,
        // timestamp now, and notify unless the trial is rewarded. Counter 1 becomes 0, and notify
        // is cleared here but forced back on below. An unset timestamp notifies without
        // decrementing, and a timestamp in the future is reset to now.
        if (TimeUtils.isUnset(oldTimestamp)) {
            notify = true
        } else if (time - oldTimestamp > period) {
            if (trialDaysCounter > 0) {
                notify = true
                trialDaysCounter--
                landscapeInfo.trialDaysCounter = trialDaysCounter
                landscapeInfo.trialTimestamp = time
                if (trialDaysCounter == 0 || landscapeInfo.isRewardedTrial) {
                    notify = false
                }
            }
        }
        if (TimeUtils.isUnset(oldTimestamp) || oldTimestamp > time) {
            landscapeInfo.trialTimestamp = time
        }
        landscapeInfo.trialDaysCounter = trialDaysCounter
        landscapeInfo.apply()

        // an exhausted trial is always reported
        if (trialDaysCounter == 0) {
            notify = true
        }
        Log2.info((if (landscapeInfo.hasManifest) landscapeInfo.manifest.name else "?") + ", oldTimestamp=" + TimeUtils.formatDate(oldTimestamp) + ", trialDaysCounter=" + landscapeInfo.trialDaysCounter + ", notify=" + notify)
        // Nothing is shown unless the current fragment is a MainFragment, which showTrialGuide
        // casts to.
        if (!notify || app.fragment !is MainFragment) {
            return
        }
        showTrialGuide(landscapeId, TimeUtils.isUnset(oldTimestamp))
    }

    /**
     * Callers must have checked that app.fragment is a MainFragment; the guide gets the landscape
     * info's id.
     */
    private fun showTrialGuide(landscapeId: String, ended: Boolean) {
        val f = app.fragment as MainFragment
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val controller = f.guideController
        controller.startGuide2(LandscapeTrialHandler(controller, landscapeInfo.id))
    }

    /**
     * The egg model is loaded from storage before the listener is added, so the listener reacts
     * only to later changes.
     */
    override fun attach(landscape: Landscape) {
        super.attach(landscape)

        val host = (host as DisplayObject)
        host.name = "App"

        val eggModel = this.host.context.light
        EggHuntStorage.loadEggHunt(eggModel)
        eggModel.changedSignal.add(resetListener)
    }

    /**
     * Removes the listener only when it is subscribed, so detach does not depend on attach having
     * run.
     */
    override fun detach() {
        val context = context
        val eggModel = context.light
        if (eggModel.changedSignal.contains(resetListener)) {
            eggModel.changedSignal.remove(resetListener)
        }
        super.detach()
    }

    /**
     * A landscape counts as locked when home does not resolve to "#random" and it is either not
     * native or no paid access is active. The trial check runs only for premium landscapes with
     * the trial state unlocked, locking not disabled in debug settings, and a trial already
     * started (counter nonzero or timestamp set).
     */
    override fun onLandscapeOpened(landscapeId: String) {
        if (landscapeId == "com.yowindow.sky") {
            return
        }
        val userProfile = HostController.instance.model.userProfile
        val isRandom = HostController.instance.resourceHolder.resolveLocation(userProfile.homeId) == "#random"
        if (app.role == 2) {
            return
        }
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val trialState = AppRegistry.trialState
        var isLockedBy = !isRandom && (!landscapeInfo.isNative() || !trialState.isPaidActive)
        if (landscapeInfo.isPremium() && trialState.isUnlocked && !DebugSettings.isLandscapesLockingDisabled() && isLockedBy) {
            if (landscapeInfo.trialDaysCounter != 0 || !TimeUtils.isUnset(landscapeInfo.trialTimestamp)) {
                checkTrialLandscape(landscapeId)
            }
        }
    }

    /**
     * Applies the parallax option to the context on the host's thread, except on desktop, where
     * the context stays inactive.
     */
    override fun onApplySettings() {
        var b = GeneralOptions.isParallaxEnabled()
        if (DeviceInfo.isDesktop) return

        host.threadController.post(object : ThreadRunnable() {
            override fun run() {
                host.context.active = b
            }
        })
    }
}
