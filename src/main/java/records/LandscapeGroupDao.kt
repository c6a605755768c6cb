package records

/**
 * Queries of the landscape_group table (showcase groups).
 */
typealias LandscapeGroupDao = app.widget.store.RecordSink
