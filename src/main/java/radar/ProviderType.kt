package radar

/**
 * Source of the radar frames shown on the map.
 */
enum class ProviderType {
    FORECA,
    NWS_RADAR,
}
