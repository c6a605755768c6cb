/*
 * Reads and writes promotion bookkeeping in the shared options JSON. This covers which features
 * were seen, when the rate prompt was last shown, per-offer launch counters, a random landscape
 * offer flag and the last sale date. Readers fetch the options with canCreate false. Every setter
 * fetches them with canCreate true, writes one key and then calls invalidate on Options.write.
 * Keys are built from the given id, so reads and writes must use the same id string.
 */
package app.settings2

import app.datetime.TimeUtils
import org.json.JSONObject
import rs.lib.json.JsonUtil
import yo.lib.model.repository.Options

object PromoState {
    private fun getOptionsJson(canCreate: Boolean): JSONObject {
        return Options.geti(canCreate).json
    }

    @JvmStatic
    fun isFeatureSeen(featureId: String?): Boolean {
        // A null id throws here instead of producing a "featureSeen_null" key.
        if (featureId == null) throw RuntimeException("featureId is null")
        return JsonUtil.getBooleanOr(getOptionsJson(false), "featureSeen_$featureId", false)
    }

    @JvmStatic
    fun markFeatureSeen(featureId: String?) {
        if (featureId == null) throw RuntimeException("featureId is null")
        JsonUtil.putBoolean(getOptionsJson(true), "featureSeen_$featureId", true)
        Options.write.invalidate()
    }

    private val rateSeenGmt: Long
        get() = TimeUtils.parseDate(JsonUtil.getStringOr(getOptionsJson(false), "rateSeenGmt", null))

    @JvmStatic
    val isRateDue: Boolean
        get() {
            var lastTime = rateSeenGmt
            // With no stored seen time, the rate-click time is used; with neither, the rate is due
            // at once.
            if (TimeUtils.isUnset(lastTime)) lastTime = GeneralOptions.getRateClickedGmt()
            if (TimeUtils.isUnset(lastTime)) return true
            // 365 days in milliseconds
            val testTime = lastTime + 31536000000L
            // The comparison is strict, so at exactly 365 days after lastTime the rate is not yet
            // due; one millisecond later it is.
            if (testTime < TimeUtils.now()) return true
            return false
        }

    fun markRateSeen() {
        val now = TimeUtils.formatDate(TimeUtils.now())
        JsonUtil.putString(getOptionsJson(true), "rateSeenGmt", now)
        Options.write.invalidate()
    }

    /**
     * photoLandscape gets 10 and every other id gets 2; this value serves as the default for both
     * the delta and the count.
     */
    private fun getOfferLaunchLimit(id: String): Long = if (id == "photoLandscape") 10L else 2L

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        val defaultDelta = getOfferLaunchLimit(id)
        val key = "${id}OfferLaunchDelta"
        return JsonUtil.getLongOr(getOptionsJson(false), key, defaultDelta)
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        val key = "${id}OfferLaunchDelta"
        JsonUtil.putLong(getOptionsJson(true), key, value)
        Options.write.invalidate()
    }

    @JvmStatic
    fun getOfferLaunchCount(id: String): Long {
        // The count defaults to the limit, not 0. An unstored photoLandscape offer therefore reads
        // delta 10 and count 10, and after resetOffer it reads 10 and 0.
        val defaultCount = getOfferLaunchLimit(id)
        val key = "${id}OfferLaunchCount"
        return JsonUtil.getLongOr(getOptionsJson(false), key, defaultCount)
    }

    @JvmStatic
    fun setOfferLaunchCount(id: String, value: Long) {
        val key = "${id}OfferLaunchCount"
        JsonUtil.putLong(getOptionsJson(true), key, value)
        Options.write.invalidate()
    }

    @JvmStatic
    fun resetOffer(id: String) {
        // These are two separate writes, each followed by its own invalidate.
        setOfferLaunchDelta(id, getOfferLaunchLimit(id))
        setOfferLaunchCount(id, 0L)
    }

    @JvmStatic
    fun isRandomLandscapeOfferSeen(): Boolean {
        return JsonUtil.getBooleanOr(getOptionsJson(false), "randomLandscapeOfferSeen", false)
    }

    @JvmStatic
    fun setRandomLandscapeOfferSeen(value: Boolean) {
        JsonUtil.putBoolean(getOptionsJson(true), "randomLandscapeOfferSeen", value)
        Options.write.invalidate()
    }

    @JvmStatic
    fun getLastSaleDate(): Long {
        return TimeUtils.parseDate(JsonUtil.getString(getOptionsJson(false), "lastSaleDate"))
    }

    @JvmStatic
    fun setLastSaleDate(value: Long) {
        // The date is stored as formatted text rather than a number, and getLastSaleDate reads it
        // back through parseDate.
        val saved = TimeUtils.formatDate(value)
        JsonUtil.putString(getOptionsJson(true), "lastSaleDate", saved)
        Options.write.invalidate()
    }
}
