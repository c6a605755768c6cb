/*
 * Opens a GET response stream for a URI using the shared client from IdUtils. On a malformed URL,
 * an I/O error or an unsuccessful response it logs and returns null.
 */
package app.okhttp;

import android.net.Uri;

import app.state.IdUtils;
import app.state.ToggleState;

import app.config2.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    public static InputStream openStream(Uri uri) {
        log("fromOKHttp: uri=%s", uri);
        try {
            OkHttpClient httpClient = IdUtils.getHttpClient();
            URL url = new URL(uri.toString());
            Request request = new Request.Builder().url(url).build();
            // While ToggleState is enabled, the request is built but never sent, and null is
            // returned.
            if (ToggleState.isEnabled()) {
                return null;
            }
            Response response = httpClient.newCall(request).execute();
            if (response == null) {
                log("fromOKHttp: response null");
                return null;
            } else if (!response.isSuccessful()) {
                // A non-2xx response is closed here so its connection is released.
                log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                response.close();
                return null;
            } else {
                // The caller owns this stream, and closing it releases the response.
                return response.body().byteStream();
            }
        } catch (MalformedURLException e) {
            Log2.error(e);
        } catch (IOException e) {
            Log2.error(e);
        }

        return null;
    }

    private static void log(String format, Object... args) {
        String message = String.format("OkHttpUtil: " + format, args);
        Log2.log(message);
    }
}
