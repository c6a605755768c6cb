package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/**
 * Makes the men of the classic town. A man's type says what he is there for:
 * 1 = anyone (kids too), 3 = a grown-up, 4 = a schoolboy, 5 = a surprise man, 6 = one who can sit
 * facing the viewer (benches, cafe chairs).
 */
class ClassicManFactory(private val context: CreatureContext) {
    private var isDisposed = false

    fun createMan(name: String): Man {
        check(!isDisposed) { "factory disposed" }
        return ClassicCreatureFactory.create(context, name) as Man
    }

    fun createForType(type: Int): Man {
        val name = when (type) {
            1 -> pickName(0.45f, 0.4f)
            4 -> "boy"
            6 -> if (Math.random() < 0.5) "gentleman" else "woman"
            else -> pickName(0.5f, 0f)
        }
        val man = createMan(name)
        man.type = type
        return man
    }

    /**
     * Any man of the street, of type 1.
     */
    fun createAnyone(): Man = createForType(1)

    private fun pickName(gentlemanChance: Float, boyChance: Float): String {
        val r = Math.random()
        return when {
            r < gentlemanChance -> "gentleman"
            r < gentlemanChance + boyChance * (1 - gentlemanChance) -> "boy"
            else -> "woman"
        }
    }

    fun dispose() {
        isDisposed = true
    }

    companion object {
        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean = man.type == type
    }
}
