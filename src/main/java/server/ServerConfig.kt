package server

import app.cache.OrderedCache
import app.i18n.Localization

object ServerConfig {
    /**
     * Setting (JVM system property) holding the url of a local server that stands in for both the
     * weather server and the location server. While it is set, every url below points at it.
     */
    const val LOCAL_SERVER_PROPERTY = "yo.server.url"

    /** Setting (JVM system property) pointing the sky-mask service at another url (a local stand-in). */
    const val SKY_MASK_PROPERTY = "yo.skymask.url"

    /** The sky-mask service (photo upload, mask download), without a trailing slash. */
    @JvmStatic
    val skyMaskUrl: String
        get() = System.getProperty(SKY_MASK_PROPERTY) ?: "https://ml.weather.example/q_sky_mask"

    @JvmStatic
    val localServerUrl: String?
        get() = System.getProperty(LOCAL_SERVER_PROPERTY)?.takeIf { it.isNotEmpty() }

    @JvmStatic
    val instance: ServerConfig
        get() = this

    /**
     * Configuration url (without URL parameters)
     */
    private var myServerUrl: String? = null

    @JvmStatic
    var serverUrl: String
        get() = localServerUrl ?: myServerUrl ?: throw IllegalStateException("serverUrl not configured")
        set(value) {
            myServerUrl = value
        }

    /**
     * Unique app instance ID.
     */
    private var myClientId: String? = null

    @JvmStatic
    var clientId: String
        get() = myClientId ?: ""
        set(value) {
            myClientId = value
        }

    /**
     * Location server url
     */
    private var myLocationServerUrl: String? = null

    @JvmStatic
    var locationServerUrl: String
        get() = localServerUrl ?: myLocationServerUrl ?: throw IllegalStateException("locationServerUrl not configured")
        set(value) {
            myLocationServerUrl = value
        }

    /**
     * Gives the client id to the location server's url builder.
     */
    @JvmStatic
    val client: yo.lib.model.server.LocationServer.ParamsProvider = object : yo.lib.model.server.LocationServer.ParamsProvider {
        override fun getClientId(): String? = clientId
    }

    /**
     * 1 - basic. 2 - with language support
     */
    @JvmField
    var version = 0

    @JvmField
    val params = OrderedCache<String, String>()

    /**
     * Returns server path without protocol and suffix.
     */
    @JvmStatic
    val serverHost: String
        get() {
            // Throws if setServerUrl() or configure() has not run, since serverUrl is lateinit.
            var host = serverUrl

            // Everything from the first ".weatherhost.example" onward is cut, including any path
            // after it.
            val i = host.indexOf(".weatherhost.example")
            if (i != -1) {
                host = host.substring(0, i)
            }

            if (host.indexOf("http://") != -1) {
                host = host.substring(7)
            }

            return host
        }

    @JvmStatic
    fun configure(serverUrl: String, clientId: String) {
        this.serverUrl = serverUrl
        this.clientId = clientId
    }

    @JvmStatic
    fun buildUrl(): StringBuilder {
        val sb = StringBuilder()
        sb.append(indexUrl)

        sb.append("?")
        sb.append("request=world")
        // Version 0 sends no version parameter at all.
        if (version != 0) {
            sb.append("&version=$version")
        }

        val list = params.keys
        for (key in list) {
            val value = params[key]
            if (value != null) {
                sb.append("&")
                sb.append(key)
                sb.append("=")
                sb.append(value)
            } else {
                sb.append("&")
                sb.append(key)
            }
        }

        // The lang parameter is added only from version 2 on and comes after all custom params.
        if (version >= 2) {
            val lang = Localization.toLanguageCode(Localization.language)
            if (lang != null) {
                sb.append("&lang=$lang")
            }
        }

        return sb
    }

    /**
     * addition query string parameter
     */
    @JvmStatic
    val clientParam: String
        get() {
            // Starts with "&", so it is meant to be appended after an existing query string.
            return "&cid=" + clientId
        }

    /**
     * Request url with the common parameters (see [buildUrl]).
     */
    @JvmStatic
    fun createUrl(): StringBuilder = buildUrl()

    /**
     * Parameters that close every request url.
     */
    @JvmStatic
    fun commonParams(): String = clientParam

    @JvmStatic
    val indexUrl: String
        get() {
            return this.serverUrl + "/cgi-bin/wimo/server/index.pl"
        }
}
