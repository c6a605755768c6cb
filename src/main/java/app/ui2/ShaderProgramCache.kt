/*
 * Shares compiled ShaderPrograms by reference count, keyed on file path and macro set. acquire
 * returns a cached program and raises its count, or builds a new one with count 1; a new program
 * compiles at once. release lowers the count and frees the GL program when the last holder lets
 * go. loadShader, load, getShader, createShader and releaseShader only forward to these two.
 */
package app.ui2

import rs.lib.mp.pixi.AbstractRenderer

class ShaderProgramCache {
    /**
     * Each pair is a program and the number of holders that acquired it; acquire never adds a
     * second entry for the same key.
     */
    private val entries = mutableListOf<Pair<ShaderProgram, Int>>()
    
    /**
     * Drops every entry without releasing its GL program.
     */
    fun clear() {
        entries.clear()
    }

    fun acquire(renderer: AbstractRenderer, filePath: String, macros: Set<String>): ShaderProgram {
        var i = 0
        if (entries.isNotEmpty()) {
            do {
                val e = entries[i++].first
                if (e.filePath == filePath && e.macros == macros) {
                    entries[i - 1] = entries[i - 1].copy(second = entries[i - 1].second + 1)
                    return entries[i - 1].first
                }
            } while (i <= entries.size - 1)
        }

        // not found
        val sp = ShaderProgram(renderer, filePath, macros)
        entries.add(Pair(sp, 1))
        return sp
    }

    /**
     * Returns true only when the entry is removed; a decrement, an unknown program or null returns
     * false. With force, the GL release goes through renderer.enqueueSecondary instead of running
     * here. For example, after two acquires the first release returns false and the second returns
     * true.
     */
    fun release(shaderProgram: ShaderProgram?, force: Boolean = false): Boolean {
        if (shaderProgram == null) return false
        var i = 0
        if (entries.isNotEmpty()) {
            do {
                val e = entries[i++]
                if (e.first.filePath == shaderProgram.filePath && e.first.macros == shaderProgram.macros) {
                    if (e.second == 1) {
                        if (force) {
                            e.first.renderer.enqueueSecondary { e.first.release() }
                        } else {
                            e.first.release()
                        }
                        entries.removeAt(i - 1)
                        return true
                    } else {
                        entries[i - 1] = entries[i - 1].copy(second = entries[i - 1].second - 1)
                    }
                }
            } while (i <= entries.size - 1)
        }
        return false
    }

    fun loadShader(renderer: AbstractRenderer, filePath: String, macros: Set<String>): ShaderProgram =
        acquire(renderer, filePath, macros)

    fun load(renderer: AbstractRenderer, filePath: String, macros: Set<String>): ShaderProgram =
        acquire(renderer, filePath, macros)

    fun getShader(renderer: AbstractRenderer, filePath: String, macros: Set<String>): ShaderProgram =
        acquire(renderer, filePath, macros)

    fun createShader(renderer: AbstractRenderer, filePath: String, macros: Set<String>): ShaderProgram =
        acquire(renderer, filePath, macros)

    fun releaseShader(shaderProgram: ShaderProgram?, force: Boolean = false): Boolean = release(shaderProgram, force)

    /**
     * Forgets every program, as after the GL context was lost.
     */
    fun reset() {
        clear()
    }
}
