package server

import app.cache.OrderedCache
import app.i18n.Localization

object ServerConfig {
    /**
     * Configuration url (without URL parameters)
     */
    private lateinit var serverUrl: String

    /**
     * Unique app instance ID.
     */
    private lateinit var clientId: String

    /**
     * Location server url
     */
    private lateinit var locationServerUrl: String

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
        setServerUrl(serverUrl)
        setClientId(clientId)
    }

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
    fun getClientParam(): String {
        // Starts with "&", so it is meant to be appended after an existing query string.
        return "&cid=" + clientId
    }
    fun getClientId(): String {
        return clientId
    }

    fun getLocationServerUrl(): String {
        return locationServerUrl
    }

    fun getServerUrl(): String {
        return serverUrl
    }

    val indexUrl: String
        get() {
            return this.serverUrl + "/cgi-bin/wimo/server/index.pl"
        }

    fun setClientId(clientId: String) {
        this.clientId = clientId
    }

    fun setLocationServerUrl(locationServerUrl: String) {
        this.locationServerUrl = locationServerUrl
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }
}
