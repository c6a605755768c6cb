/*
 * Lets the user lift a creature with an upward drag. On start it pauses the creature's current
 * script, saves the animation state and plays "walk". On move it converts pointer offsets into the
 * parent's space and writes them to worldX and worldY. On release it finishes at once when worldY
 * is 0; otherwise it runs a CreatureParachuteScript and finishes when that script completes
 * without being cancelled. doFinish restores the saved play flags, time scale and animation state,
 * and gives creature.script back to the previous script.
 */
package yo.lib.gl.town.creature

import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.script.Script

class CreatureDragScript(creature: Creature) : CreatureScript(creature) {
    var prevScript: Script? = null
    var oldStateName: String? = null
    var wasStatePlaying: Boolean = false
    var wasBodyPlaying: Boolean = false
    private var oldScreenPoint: Matrix2? = null
    private lateinit var dragScreenPoint: Matrix2
    private lateinit var oldWorldPoint: Matrix2
    private var oldTimeScale: Float = 1f

    val p1 = Matrix2()
    val p2 = Matrix2()

    /**
     * Creature was dragged up.
     */
    var isPicked = false

    override fun doFinish() {
        // Cancelled runs skip the restore, leaving the body and creature.script as they are.
        if (isCancelled) return
        creature.body.setPlay(wasBodyPlaying)
        val animation = creature.body.getCurrentArmature().animation
        animation.setTimeScale(oldTimeScale)

        if (wasStatePlaying) {
            animation.gotoAndPlay(oldStateName)
        } else {
            animation.gotoAndStop(oldStateName)
        }
        creature.script = prevScript
    }

    override fun doMotion(e: PixiEvent) {
        // Until the creature is picked, events keep bubbling to the parents; after that the script
        // consumes them.
        e.bubbles = !isPicked
        if (e.isPress) {
            val creatureX = creature.screenX.toFloat()
            val creatureY = creature.screenY.toFloat()
            // A new press restarts the offset from the creature's current screen position and
            // cancels any running sub-script, so a falling creature can be caught again.
            dragScreenPoint = Matrix2(creatureX, creatureY)
            subScript?.cancel()
        } else if (e.isMove) {
            val startPoint = actor.dragStartPoint ?: error("Required value was null.")
            // A horizontal gesture before lifting means the user isn't picking the creature up, so
            // the script ends.
            if (actor.isHorizontalDragged && !isPicked) {
                finish()
                return
            }

            if (actor.isVerticalDragged && !actor.isHorizontalDragged) {
                val dragY = e.localY - startPoint.y
                // Only an upward movement sets isPicked, and nothing in the script clears it
                // again.
                if (dragY < 0) {
                    isPicked = true
                }
            }
            if (isPicked) {
                val p1 = this.p1
                p1.x = startPoint.x
                p1.y = startPoint.y
                val p2 = this.p2
                p2.x = e.localX
                p2.y = e.localY
                val parent = checkNotNull(creature.parent)
                // Both points are converted into the parent's space so their offset matches the
                // creature's coordinates; e.g. a move from y 300 to y 240 adds -60 to
                // dragScreenPoint.y.
                parent.globalToLocal(p1, p1)
                parent.globalToLocal(p2, p2)
                var screenX = dragScreenPoint.x + (p2.x - p1.x)
                var screenY = dragScreenPoint.y + (p2.y - p1.y)
                val p = creature.projector
                if (p != null) {
                    screenX = p.projectForward(screenX, creature.worldZ)
                    screenY = p.projectBack(screenY, creature.worldZ)
                }

                // y is clamped at 0, the value at which touch end finishes without a fall.
                if (screenY < 0) {
                    screenY = 0f
                }
                if (creature.canDragHorizontally) {
                    creature.worldX = screenX
                }
                creature.worldY = screenY
                // While lifted, the walk animation plays at double speed.
                creature.body.getCurrentArmature().animation.setTimeScale(2f)
            }
        } else if (e.isTouchEnd) {
            if (creature.worldY == 0f) {
                finish()
            } else {
                val parachuteScript = CreatureParachuteScript(
                    creature, oldWorldPoint.y
                )
                parachuteScript.setOnFinishCallbackFun { script -> if (!script.isCancelled) finish() }
                runSubScript(parachuteScript)
            }
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.setPlay(play)
    }

    override fun doStart() {
        super.doStart()
        // When canDragUp is false the script cancels before saving anything, so doFinish restores
        // nothing.
        if (!creature.canDragUp) {
            cancel()
            return
        }
        prevScript = creature.script
        // The previous script is paused and this script is installed, so Creature.doDispose
        // cancels it if the creature goes away mid-drag.
        if (prevScript != null) prevScript!!.play = false
        creature.script = this
        val creatureX = creature.screenX.toFloat()
        val creatureY = creature.screenY.toFloat()
        oldScreenPoint = Matrix2(creatureX, creatureY)
        dragScreenPoint = oldScreenPoint!!

        oldWorldPoint = Matrix2(creature.worldX, creature.worldY)
        val animation = creature.body.getCurrentArmature().animation
        oldTimeScale = animation.getTimeScale()
        val state = animation.getState()
        oldStateName = if (state != null) state.getName() else null
        wasBodyPlaying = creature.body.isPlay()
        val animationState = animation.getState()
        wasStatePlaying = animationState != null && animationState.isPlaying
        creature.body.animationName = "walk"
        creature.body.startAnimation()
        creature.body.setPlay(isPlay())
    }
}
