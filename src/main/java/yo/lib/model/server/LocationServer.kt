/*
 * Builds the location autocomplete search URL from the query, the app's version name and a client
 * id. The version name is read once from the package manager when the object is first used. If the
 * package is not found, it stays null and the build parameter is left out. The client id comes
 * from a replaceable provider and is read on every call. Optional parameters are appended only
 * when present or non-empty, while output and format are always added.
 */
package yo.lib.model.server

import android.content.pm.PackageManager
import android.text.TextUtils
import app.config2.AppContextHolder
import app.config2.Log2
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import util.TextUtil

object LocationServer {
    private var build: String?

    init {
        build = try {
            val context = AppContextHolder.instance.context()
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Returns null if query cannot be correctly URL-encoded.
     */
    @JvmStatic
    fun composeLocationSearchUrl(
        serverUrl: String,
        query: String,
        lang: String?,
        maxResponseCount: Int,
        citem: String
    ): String? {
        val encodedQuery: String = try {
            URLEncoder.encode(query, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            Log2.error(e)
            return null
        }
        // Queries for which TextUtil allows single-character terms get min_term_length=1;
        // otherwise -1 marks the parameter as omitted.
        val minTermLength = if (TextUtil.allowsSingleCharTerm(query)) 1 else -1
        val b = StringBuilder()
        b.append(serverUrl)
        b.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        b.append(encodedQuery)
        b.append("&max_response_count=")
        b.append(maxResponseCount)
        if (minTermLength != -1) {
            b.append("&min_term_length=")
            b.append(minTermLength)
        }
        if (lang != null) {
            b.append("&lang=")
            b.append(lang)
        }
        if (!TextUtils.isEmpty(build)) {
            b.append("&build=")
            b.append(build)
        }
        if (!TextUtils.isEmpty(citem)) {
            b.append("&citem=")
            b.append(citem)
        }
        // Appended on every call, so each URL asks for JSON format 2. Because paramsProvider is
        // read here each time, replacing it affects the next URL built.
        b.append("&output=json&format=2")
        val clientId = paramsProvider.getClientId()
        if (!TextUtils.isEmpty(clientId)) {
            b.append("&cid=")
            b.append(clientId)
        }
        return b.toString()
    }

    // Defaults to the client id of the server configuration.
    var paramsProvider: ParamsProvider = server.ServerConfig.client

    interface ParamsProvider {
        fun getClientId(): String?
    }
}
