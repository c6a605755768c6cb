/*
 * Four load stages, plus lookup by ordinal that throws on unknown values.
 */
package app.stations

enum class LoadState {
    DEFAULT, PROGRESS, SUCCESS, ERROR;

    companion object {
        fun fromOrdinal(ordinal: Int) = values().firstOrNull { it.ordinal == ordinal } ?: throw IllegalArgumentException("Unknown value $ordinal")
    }
}
