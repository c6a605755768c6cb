/*
 * Opens an InputStream for a Uri by choosing a path from its scheme: files, content providers and
 * http(s) are handled, and anything else fails. The instance method only binds a stored Context to
 * the static one. getInputStreamSafe wraps that call so any Throwable is logged and becomes null
 * instead of propagating.
 */
package yo.lib.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import app.config2.ErrorReporter
import app.config2.Log2

import app.okhttp.OkHttpUtil

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class InputStreamHelper(private val myContext: Context) {
    fun getInputStream(uri: Uri): InputStream? {
        return getInputStream(myContext, uri)
    }

    companion object {
        const val LOG_TAG = "InputStreamHelper"
        val YOWINDOW_SCHEMA = "yowindow"

        @JvmStatic
        fun getInputStreamSafe(context: Context, uri: Uri): InputStream? {
            return try {
                getInputStream(context, uri)
            } catch (t: Throwable) {
                Log2.error(t)
                null
            }
        }

        @JvmStatic
        fun getInputStream(context: Context, uri: Uri): InputStream? {
            // A Uri with no scheme is treated as a plain file path, after a warning.
            if (uri.scheme == null) {
                Log2.warn(LOG_TAG, "getInputStream: uri scheme null!!!")
                return FileInputStream(uri.path)
            }
            when (uri.scheme) {
                // The yowindow scheme is read from the filesystem exactly like file Uris, using
                // only the path part.
                YOWINDOW_SCHEMA, ContentResolver.SCHEME_FILE -> {
                    return FileInputStream(uri.path)
                }
                ContentResolver.SCHEME_CONTENT -> {
                    return try {
                        context.contentResolver.openInputStream(uri)
                    } catch (e: SecurityException) {
                        Log2.warn(LOG_TAG, "getInputStream: error opening stream: $e")
                        e.printStackTrace()
                        throw IOException(e)
                    } catch (e: IllegalStateException) {
                        // the provider could not deliver the content
                        ErrorReporter.report(e)
                        // When the provider cannot deliver the content, the error is reported and
                        // no stream is returned.
                        null
                    } catch (e: IllegalArgumentException) {
                        throw IOException(e)
                    }
                }
                "http", "https" -> {
                    return OkHttpUtil.openStream(uri)
                }
                else -> {
                    // An unknown scheme is an error, not a null result.
                    Log2.warn(LOG_TAG, "getInputStream: unsupported scheme " + uri.scheme)
                    throw IOException("getInputStream: unsupported scheme " + uri.scheme)
                }
            }
        }
    }
}
