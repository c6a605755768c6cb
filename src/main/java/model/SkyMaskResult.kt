package model

/**
 * What one sky-mask request brought back: the mask image bytes when it is ready, otherwise the
 * server's status.
 */
class SkyMaskResult {
    var bytes: ByteArray? = null
    var status: SkyMaskStatus? = null
}
