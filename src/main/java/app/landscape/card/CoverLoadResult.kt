package app.landscape.card

/** Outcome of one cover load, as the card fragment names it. */
typealias CoverLoadResult = LoadingResult
