/*
 * Finds the EditorTool whose label equals the given id, or throws if none matches.
 */
package app.editor

fun fromId(id: String) = EditorTool.values().firstOrNull { it.label == id } ?: error("Required value was null.")
