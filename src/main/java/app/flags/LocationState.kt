package app.flags

class LocationState {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var locationId: String
    var dirty = false

    /** The location is the home location (see LocationArgsKt: extra_is_home). */
    fun isDirty(): Boolean = dirty
}
