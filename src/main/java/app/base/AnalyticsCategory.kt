package app.base

/**
 * Categories of analytics events.
 */
object AnalyticsCategory {
    const val CATEGORY_ACTION = "action"
}
