package records

/**
 * The showcase row, under the name the showcase repository reads it by.
 */
typealias LocationRecord = store.ShowcaseEntity
