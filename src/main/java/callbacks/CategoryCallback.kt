package callbacks

/** Buttons of a category's action bar in the organizer. */
interface CategoryCallback {
    fun onRestore()
    fun onAdd()
}
