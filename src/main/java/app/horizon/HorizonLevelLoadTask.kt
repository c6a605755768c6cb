package app.horizon

/** Finds the horizon level of the editor's photo on a worker thread (the horizon loader). */
typealias HorizonLevelLoadTask = app.photo.horizon.HorizonLevelLoader
