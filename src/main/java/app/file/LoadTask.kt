package app.file

/**
 * A task that loads text from a path; the text is in name2 once it finishes.
 */
typealias LoadTask = NamedTask
