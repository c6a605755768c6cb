/*
 * Visits each line of a reader in order, buffering it when needed and closing it afterward.
 */
package app.io

import java.io.BufferedReader
import java.io.Reader

fun Reader.forEachLine(action: (String) -> Unit): Unit {
    val reader = this as? BufferedReader ?: this.buffered(DEFAULT_BUFFER_SIZE)
    reader.use { it.lineSequence().forEach(action) }
}

fun BufferedReader.lineSequence(): Sequence<String> = ReaderLineSequence(this)
