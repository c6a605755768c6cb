package actions

/** Icon (drawable resource) of an action-mode action id. */
fun Int.mapToIconResId(): Int = ActionMapper.mapAction(this)
