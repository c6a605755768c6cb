/*
 * Exposes a BufferedReader's lines as a lazy sequence: each iterator reads one line ahead in
 * hasNext and hands it out in next. Every iterator draws from the same reader, so lines consumed
 * by one are gone for the others.
 */
package app.io

import java.io.BufferedReader

internal class ReaderLineSequence(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> = LineIterator()

    private inner class LineIterator : Iterator<String> {
        private var done = false
        private var line: String? = null

        override fun hasNext(): Boolean {
            if (line == null && !done) {
                line = reader.readLine()
                if (line == null) {
                    done = true
                }
            }
            return line != null
        }

        override fun next(): String {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            val next = line!!
            line = null
            return next
        }
    }
}
