/*
 * Base task that keeps a path and a text for subclasses.
 */
package app.file

import rs.lib.task2.Task2

abstract class PathTextTask(protected val path: String, protected val text: String): Task2() {
}
