package app.id

/**
 * Location ids as the servers take them: a geonames id without the "gn:" prefix.
 */
object LocationStateId {
    @JvmStatic
    fun toServerId(id: String): String = if (id.startsWith("gn:")) id.substring(3) else id
}
