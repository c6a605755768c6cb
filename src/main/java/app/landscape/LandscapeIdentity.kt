package app.landscape

/**
 * The id of the landscape the app is showing now. The landscape files of this id are in use, so
 * cleanup keeps them. Null while no landscape is shown.
 */
object LandscapeIdentity {
    @JvmStatic
    @Volatile
    var landscapeId: String? = null
}
