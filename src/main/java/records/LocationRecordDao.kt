package records

/**
 * Queries of the showcase table (one row).
 */
typealias LocationRecordDao = database.ShowcaseQueriesImpl
