package app.flags

class LocationState {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var locationId: String
    var dirty = false
}
