package yo.lib.gl.town.creature

/**
 * A creature dropped from a height comes down under an open parachute at an even speed until it
 * is back at groundY, where the parachute closes.
 */
class CreatureParachuteScript(creature: Creature, @JvmField val groundY: Float) : CreatureScript(creature) {
    /**
     * Fall speed in world units per ms, at vector scale 1.
     */
    @JvmField
    var fallSpeed = 0.05f

    override fun doStart() {
        if (creature.worldY == groundY) {
            finish()
            return
        }
        creature.isParachuteOpen = true
    }

    override fun doTick(deltaMs: Long) {
        val scale = if (creature.vectorScale > 0) creature.vectorScale else 1f
        val step = fallSpeed * scale * deltaMs
        var y = creature.worldY
        if (y < groundY) {
            y = Math.min(groundY, y + step)
        } else {
            y = Math.max(groundY, y - step)
        }
        creature.worldY = y
        if (y == groundY) finish()
    }

    override fun doFinish() {
        creature.isParachuteOpen = false
    }
}
