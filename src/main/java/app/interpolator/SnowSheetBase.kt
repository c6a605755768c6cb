package app.interpolator

/** The precipitation sheet that snow is drawn with; it takes the wind, density, size and pause settings. */
typealias SnowSheetBase = RainSheetBase
