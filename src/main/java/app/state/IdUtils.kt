package app.state

import net.NetClient
import okhttp3.OkHttpClient
import java.util.UUID

/**
 * Ids and the HTTP clients of the web clients.
 */
object IdUtils {

    /**
     * Whether failed server calls are reported to the error reporter.
     */
    @JvmField
    var isReportingEnabled = true

    /**
     * Temporarily silences the reports while isReportingEnabled stays on.
     */
    @JvmField
    var isReportingMuted = false

    /**
     * Location id in its normal form, as LocationIds2 writes it: an id without a prefix gets
     * "gn:" ("2643743" gives "gn:2643743"); ids with a prefix or starting with "#" stay as they
     * are. Null gives null; an empty id fails.
     */
    @JvmStatic
    fun normalizeId(id: String?): String? {
        if (id == null) return null
        check(id != "")
        if (id.startsWith("#")) return id
        return if (id.indexOf(':') == -1) "gn:$id" else id
    }

    /**
     * A new unique id.
     */
    @JvmStatic
    fun newId(): String = UUID.randomUUID().toString()

    /**
     * The shared client.
     */
    @JvmStatic
    fun getHttpClient(): OkHttpClient = NetClient.getClient()

    /**
     * A client of its own, sharing the connection pool and settings of the shared one.
     */
    @JvmStatic
    fun createHttpClient(): OkHttpClient = NetClient.getClient().newBuilder().build()
}
