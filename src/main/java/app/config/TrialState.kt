package app.config

import app.config2.Dispatcher
import app.datetime.TimeUtils
import app.json2.JsonUtils
import app.location.LocationInfoCollection
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

class TrialState {
    @JvmField
    val changes = EventDispatcher<Any>()
    @JvmField
    var trialSource: AppStateProvider? = null
    private var locked = false
    private var trialStartTime: Long = 0
    private var rewardStartTime: Long = 0

    val isLocked: Boolean get() = locked
    val isUnlocked: Boolean get() = !locked

    /**
     * Paid state is read from the billing home location's rule, evaluated at that location's time
     * offset.
     */
    val isPaidActive: Boolean get() {
        val info = LocationInfoCollection.getByIdOrThrow(AppRegistry.billing.getHomeLocationId())
        return info.matchesRule(TimeUtils.hoursToMillis(info.getTimeOffsetHours()), 4)
    }

    /**
     * Always -1 in this code.
     */
    val trialDays: Int
        get() {
            return -1
        }

    /**
     * Ads belong to the free edition.
     */
    fun isAdsEnabled(): Boolean = AppRegistry.isFree

    /**
     * A premium user of the free edition (see isLocked) sees no ads.
     */
    fun isAdFree(): Boolean = isLocked || isRewardActive()

    /** A user without the full licence (see isLocked). */
    fun isFree(): Boolean = isUnlocked

    /** The trial is running (see isTrialActive). */
    fun isActive(): Boolean = isTrialActive

    /**
     * The reward a game or the egg hunt earns: no ads for 7 days from now. Only those code paths
     * call it.
     */
    fun grantReward() {
        rewardStartTime = TimeUtils.now()
        changes.dispatch(null)
    }

    /** The football prize: the same 7 days without ads as grantReward. */
    fun activate() {
        grantReward()
    }

    /**
     * True from the day the reward was granted through day 7; false when none was granted.
     */
    fun isRewardActive(): Boolean {
        if (TimeUtils.isUnset(rewardStartTime)) return false
        val days = TimeUtils.daysBetween(TimeUtils.now(), rewardStartTime)
        return days in 0..7
    }

    /** The paid (unlimited) edition. */
    fun hasLicense(): Boolean = AppRegistry.licenseType == EditionType.UNLIMITED

    /** The full (paid) edition; the settings screen hides its upgrade row then. */
    fun isFullVersion(): Boolean = hasLicense()

    /** A running trial (see isTrialActive); the notification's today cell then opens the store. */
    fun isLive(): Boolean = isTrialActive

    /** Premium landscapes can be bought: the free edition on a store that sells them. */
    fun isPurchaseAvailable(): Boolean = isFreeOnStore()

    /** Premium landscapes can be opened: paid edition or a running trial. */
    fun isAvailable(): Boolean = hasLicense() || isTrialActive

    /** Same dispatcher as [changes], under the name the landscape lists listen to. */
    val onChange: EventDispatcher<Any>
        get() = changes

    /**
     * True for the FREE edition distributed via Play Store, beta or Huawei.
     */
    fun isFreeOnStore(): Boolean {
        return AppRegistry.licenseType == EditionType.FREE &&
                (AppRegistry.store == StoreType.PLAY_STORE ||
                        AppRegistry.store == StoreType.BETA ||
                        AppRegistry.store == StoreType.HUAWEI)
    }

    /**
     * True from the trial start through day 7. For example, day 0 leaves 7 days and day 7 leaves
     * 0, both active, while day 8 is inactive. Before any start it is false.
     */
    val isTrialActive: Boolean get() {
        val days: Long = daysSinceTrialStart
        if (days < 0) return false
        val daysLeft = 7 - days
        return daysLeft >= 0
    }

    fun loadFromJson(jo: JsonElement) {
        trialStartTime = TimeUtils.parseGmt(JsonUtils.getString(jo, "trialStartGmt"))
        rewardStartTime = TimeUtils.parseGmt(JsonUtils.getString(jo, "rewardStartGmt"))
    }

    fun startTrial() {
        trialStartTime = TimeUtils.now()
        changes.dispatch()
    }

    fun observeSource() {
        val eventSource = trialSource?.eventSource
        // The listener runs only on the first event, and refreshLock is called once right away as
        // well.
        eventSource?.addOnce(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                refreshLock()
            }
        })
        refreshLock()
    }

    /**
     * Changes are dispatched only when the locked flag actually flips. Requires trialSource unless
     * the edition is UNLIMITED.
     */
    fun refreshLock() {
        val ready = AppRegistry.licenseType == EditionType.UNLIMITED || checkNotNull(trialSource).isReady
        if (locked == ready) return
        locked = ready
        changes.dispatch(null)
    }

    fun saveToJson(jsonObject: MutableMap<String, JsonElement>) {
        // Dispatcher is flushed before the start time is written.
        Dispatcher.getInstance().runPending()
        JsonUtils.putString(jsonObject, "trialStartGmt", TimeUtils.formatGmt(trialStartTime))
        JsonUtils.putString(jsonObject, "rewardStartGmt", TimeUtils.formatGmt(rewardStartTime))
    }

    private val daysSinceTrialStart: Long
        get() {
            // An unset start time yields -1, so the trial counts as never started.
            if (TimeUtils.isUnset(trialStartTime)) {
                return -1
            }
            return TimeUtils.daysBetween(TimeUtils.now(), trialStartTime)
        }

    companion object {
    }
}
