/*
 * Renders the moon as three stacked layers: a back quad, a full-moon body quad, and a shadow movie
 * clip whose 16 frames show the phases. MoonBox drives it through applyColor, updatePhase and
 * rotateShadow. applyColor tints the back and shadow, while the body is tinted separately through
 * its public quad. With DebugFlags enabled, each tap advances the phase by 0.05.
 */
package sky

import app.config2.DebugFlags
import app.display.TapListener
import app.math.HexUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SubTextureMovieClip
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.TextureRegion

class MoonView(atlas: TextureAtlas): DisplayObjectContainer() {
    private val back: TextureQuad
    private val shadow: SubTextureMovieClip

    /**
     * Only the debug tap handler uses this; other callers of updatePhase pass their own value.
     */
    private var phase = 0f // 0..1.02
    private val ticker = TapListener()

    val body: TextureQuad

    private val tickListener = object: TapListener.TapHandler {
        override fun handle(event: RsMotionEvent?) {
            phase += 0.05f
            // Once phase exceeds 1.02 it restarts at 0, so each cycle ends on steps where the
            // shadow is hidden.
            if (phase > 1.02) {
                phase = 0f
            }
            updatePhase(phase)
        }
    }

    init {
        name = "Moon"
        if (DebugFlags.enabled) {
            setInteractive(true)
        }
        val shadowFrames = ArrayList<TextureRegion>()
        var i = 0
        // Requires frames named moon_phase_ with two-digit indices 0 to 15; a missing frame
        // throws.
        do {
            val frame = atlas.findFrame("moon_phase_" + HexUtil.padTwoDigits(i))
            checkNotNull(frame)
            shadowFrames.add(frame)
            i++
        } while (i < 16)

        val frame = atlas.findFrame("moon_back")
        back = TextureQuad(frame)
        back.name = "back"
        back.pivotX = back.width/ 2
        back.pivotY = back.height/ 2
        addChild(back)

        // The body uses the last phase frame, which is the frame updatePhase picks for phase 0.
        val body = TextureQuad(shadowFrames[15])
        body.name = "body"
        body.pivotX = body.width/ 2
        body.pivotY = body.height/ 2
        body.blendMode = 1

        this.body = body
        addChild(this.body)

        shadow = SubTextureMovieClip(shadowFrames.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width/ 2
        shadow.pivotY = shadow.height/ 2
        // The shadow starts white and is drawn at 1.1 times its size.
        shadow.color = 0xffffff
        shadow.scaleX = 1.1f
        shadow.scaleY = 1.1f

        addChild(shadow)
    }

    override fun doAdded() {
        super.doAdded()
        if (DebugFlags.enabled) {
            // The tap handler stays attached only while the view is on the display list.
            ticker.attach(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.enabled) {
            ticker.detach()
        }
    }


    fun applyColor(color: Int) {
        back.color = color
        shadow.color = color
    }

    /**
     * phase in 0..1 range
     */
    fun updatePhase(phase: Float) {
        // Maps phase to a frame counting down from 15. Phase 0 gives 16, clamped to 15, and 0.5
        // gives 7. Near 1 the index goes negative, so frame 0 is used, and above 0.95 (for example
        // 0.97) the shadow is hidden.
        var frame = ((1 - phase) * 17).toInt() - 1
        if (frame == 16) frame = 15
        var visible = true
        if (frame < 0) {
            if (phase > 0.95) visible = false
            frame = 0
        }
        shadow.isVisible = visible
        if (visible) {
            shadow.gotoFrame(frame)
        }
    }

    /**
     * rotate shadow only
     */
    fun rotateShadow(angle: Float) {
        shadow.rotation = angle
    }
}
