package yo.lib.gl.town.waitarea

import rs.lib.script.Script
import yo.lib.gl.town.man.Man

/**
 * A man stands still for timeoutMs (the script's ticker time), then the script finishes; a
 * negative timeout waits until cancelled.
 */
class ManWaitScript(@JvmField val man: Man) : Script() {
    @JvmField
    var timeoutMs = -1L
    private var elapsedMs = 0L

    override fun doStart() {
        elapsedMs = 0
    }

    override fun doTick(deltaMs: Long) {
        if (timeoutMs < 0) return
        elapsedMs += deltaMs
        if (elapsedMs >= timeoutMs) {
            finish()
        }
    }
}
