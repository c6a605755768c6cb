package yo.lib.gl.town.man

/**
 * The man walks in depth (along an avenue) to targetZ, facing away (direction 3, "Back") when the
 * target is farther and facing the viewer (direction 4, "Front") when it is nearer. x moves along
 * with z so that he reaches targetX together with targetZ (NaN targetX keeps x).
 */
open class ManVerticalWalkScript(man: Man) : ManScript(man) {
    var targetX = Float.NaN
    var targetZ = Float.NaN

    /**
     * When true the target is checked every tick, otherwise only at the end of each walk cycle.
     */
    @JvmField
    var checkTargetOnTick = true

    private var startX = 0f
    private var startZ = 0f

    override fun doStart() {
        val man = myMan
        startX = man.worldX
        startZ = man.worldZ
        if (targetZ.isNaN() || targetZ == startZ) {
            finish()
            return
        }
        man.direction = if (targetZ > startZ) 3 else 4
        val body = man.body
        body.animationName = "walk"
        body.selectArmature(if (targetZ > startZ) ManBody.ARMATURE_NAMES[2] else ManBody.ARMATURE_NAMES[1])
        body.startAnimation()
        body.setPlay(isPlay())
    }

    override fun doPlay(play: Boolean) {
        if (myMan.isDisposed) return
        myMan.body.setPlay(play)
    }

    override fun doFinish() {
        if (isCancelled || myMan.isDisposed) return
        myMan.body.setPlay(false)
    }

    override fun doTick(deltaMs: Long) {
        val man = myMan
        if (man.toHoldOnPress && man.isPressed) return
        man.updateZSpeed()
        var z = man.worldZ + man.vz * deltaMs
        val reached = if (targetZ > startZ) z >= targetZ else z <= targetZ
        if (reached) {
            z = targetZ
        }
        man.worldZ = z
        if (!targetX.isNaN()) {
            val p = (z - startZ) / (targetZ - startZ)
            man.worldX = startX + (targetX - startX) * p
        }
        if (reached) {
            finish()
        }
    }
}
