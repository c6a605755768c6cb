/*
 * Builds background tasks that fetch weather data through the Foreca client. Each task's perform
 * stores its result in value, sets the active flag from that result, always marks itself
 * suspended, and then fires changedSignal so waiting code can read the result. The capabilities
 * task is active only for non-null capabilities. The tile task can decompress bytes and, in debug
 * builds, blank them.
 */
package app.context

import api.ForecaAuthenticator
import app.codec.ByteDecompressor
import app.config2.DebugFlags
import app.radar.TileParams
import app.state2.ForecaDataRequest
import app.state2.StatefulTask
import kotlin.random.Random
import rs.weather.radar.foreca.model.CapabilitiesData

class ForecaRequestFactory(
    private val forecaClient: ForecaAuthenticator,
    private val useCache: Boolean
) {

    fun createCapabilitiesRequest(): StatefulTask<Any?> {
        return object : StatefulTask<Any?>() {
            override fun perform() {
                val capabilities: CapabilitiesData? = forecaClient.capabilities
                value = capabilities
                // Active means capabilities came back non-null; suspended is set to true in every
                // case.
                setActive(capabilities != null)
                setSuspended(true)
                changedSignal.dispatch()
            }
        }

    }

    fun createForecaRequest(params: TileParams): ForecaDataRequest {
        val api = params.api
        // Coordinates and time are read from this new TileParams, while the api id comes from the
        // caller's params.
        val copy = TileParams(params)
        return object : ForecaDataRequest(copy) {

            private var emptyRequested = false

            // Drops about 30% of the tiles in debug mode
            private fun shouldDrop(): Boolean {
                return Random.nextInt(100) < 30
            }

            override fun perform() {
                var bytes: ByteArray?
                bytes = forecaClient.getTile(copy.x, copy.y, copy.zoom, api.id, copy.timeMoment.epochMillis)
                // Bytes are decompressed only when caching is on and the response has at least one
                // byte.
                if(useCache && bytes != null && bytes.isNotEmpty()) {
                    bytes = ByteDecompressor.decompress(bytes)
                }
                if(DebugFlags.isDebug && emptyRequested && shouldDrop()) {
                    bytes = null
                }
                // In debug builds, forceEmpty turns every tile into a null result.
                if(DebugFlags.isDebug && forceEmpty) {
                    bytes = null
                }
                value = bytes
                // Active is true only for a non-empty byte array; null and zero-length results
                // both give false.
                setActive(if (bytes == null) false else (bytes.isNotEmpty()))
                setSuspended(true)
                changedSignal.dispatch(null)
            }
        }
    }

    /**
     * This is read when perform runs, not when the task is built, so changing it also affects
     * tasks that are already queued.
     */
    var forceEmpty: Boolean = false
}
