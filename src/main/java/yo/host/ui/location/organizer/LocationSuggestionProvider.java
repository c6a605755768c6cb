/*
 * Supplies location search suggestions by querying a location server over HTTP and turning its
 * JSON array into a MatrixCursor with the SearchManager suggestion columns. query takes the search
 * text from the Uri, caches the server URL and language, and returns an empty cursor for short
 * queries. It then checks the internet lock and connectivity before making a blocking OkHttp
 * request. Every failure is stored in one exception variable, and afterwards either the result
 * rows or a single error row is built. The other ContentProvider methods return null or 0 without
 * doing anything.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.config2.DebugFlags;
import app.device2.MemoryFormatter;
import app.i18n.Localization;
import app.state.ToggleState;

import core.AppContext;
import app.config2.Log2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.mp.RsError;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import server.ServerConfig;

import yo.app.R;
import yo.lib.model.server.LocationServer;

public class LocationSuggestionProvider extends ContentProvider
{
    /**
     * Both fields are filled on the first query. While the URL stays null, both are looked up
     * again on each query.
     */
    private String myServerUrl;
	private String myLanguage;

	@Override
	public boolean onCreate()
	{
		return false;
	}

	/**
	 * Copies the data in 4096-byte chunks until read returns -1. Neither stream is closed here;
	 * the finally block in query closes them.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = in.read(buffer))) {
			out.write(buffer, 0, n);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log2.log("LocationSuggestionProvider.query()");

		if (myServerUrl == null) {
			myServerUrl = ServerConfig.getLocationServerUrl();
			myLanguage = Localization.toLanguageCode(Localization.getLanguage());
		}

		String[] columns = {
				  BaseColumns._ID,
                  SearchManager.SUGGEST_COLUMN_TEXT_1,
                  SearchManager.SUGGEST_COLUMN_TEXT_2,
                  SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                  SearchManager.SUGGEST_COLUMN_ICON_1,
                  SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
	              SearchManager.SUGGEST_COLUMN_CONTENT_TYPE};

		MatrixCursor matrixCursor = new MatrixCursor(columns);
		// The last path segment is the typed text, lower-cased with the default locale. When the
		// segment is the suggest path itself, nothing was typed, so the query becomes empty.
		String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) query = "";
		String authority = uri.getAuthority();
		// Any authority containing ".tv" suppresses the not-found and error message rows below.
		boolean isTV = authority.indexOf(".tv") != -1;

		// the encoded value is not used, the call only checks that the query can be encoded
		try {
			URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log2.error(e);
			return null;
		}

		if (myServerUrl == null) {
			Log2.warn("serverUrl is null");
			return null;
		}

		// check is query valid
		if ((MemoryFormatter.INSTANCE.matches(query) ? 1 : -1) == -1 && query.length() <= 2) {
			return matrixCursor;
		}

		String urlString = LocationServer.composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");
		boolean connected = false;
		RsError internetLockError = null;
		Exception exception = null;
		BufferedInputStream inputStream = null;
		ByteArrayOutputStream output = null;
		JSONArray jsonArray = null;
		try {
			// check internet lock
			if (ToggleState.isEnabled()) {
				// A locked state becomes an RsError and connected stays false, so it takes the
				// same path as being offline and shows "Network not available".
				internetLockError = new RsError("internetAccessLocked", "No connection");
				internetLockError.setDetails("InternetAccessLock");
            }
            if (internetLockError != null) {
                exception = internetLockError;
                connected = false;
            } else {
                // check network connectivity
                connected = AppContext.getInstance().isConnected();
                if (!connected) {
                    exception = new RsError("noConnection", "No connection");
                } else {
                    Log2.log("LocationSuggestionProvider.query(): urlString="+urlString);
                    TimeUnit unit = TimeUnit.SECONDS;
                    // The short timeouts (2 s to connect, 5 s to read and write) bound how long
                    // the blocking execute call can take.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(2L, unit).readTimeout(5L, unit).writeTimeout(5L, unit);
                    OkHttpClient client = builder.build();
                    Request.Builder requestBuilder = new Request.Builder().url(urlString);
                    Response response = client.newCall(requestBuilder.build()).execute();

                    if (response != null) {
                        Log2.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                        if (response.isSuccessful()) {
							// The whole body is read into memory and decoded as UTF-8 before it is
							// parsed.
							inputStream = new BufferedInputStream(response.body().byteStream());
							output = new ByteArrayOutputStream();
							copy(inputStream, output);
							byte[] bytes = output.toByteArray();
							Log2.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
							String jsonString = new String(bytes, "UTF-8");
							try {
								// A parse failure is kept as the exception, so a malformed body
								// produces the "Network error" row.
								jsonArray = new JSONArray(jsonString);
							} catch (Exception e) {
								exception = e;
							}
                        } else {
                            response.close();
                            // For a non-2xx status, the response is closed and an httpError is
                            // recorded, for example "Http error 404".
                            exception = new RsError("httpError", "Http error " + response.code());
						}
                    } else {
                        Log2.log("LocationSuggestionProvider.query(): response null!");
                        exception = new Exception("response null!");
                    }
                }

            }

        } catch (IOException e) {
            // IO failures from the call, from reading the body or from decoding it can only occur
            // after connected was set true, so they show "Network error".
            exception = e;
        } finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

        if (exception == null)
		{
			// jsonArray is non-null here, because every path that leaves exception null has parsed
			// the array.
			if (jsonArray.length() == 0) {
				if (isTV) return matrixCursor;
				int i = 0;
				String message = Localization.format("Nothing was found for \"{0}\"", query);
				// A single row with id "0" and intent data "error" carries the not-found message.
				matrixCursor.addRow(new Object[]{Integer.toString(i), message, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
				return matrixCursor;
			}

			for(int i = 0, n = jsonArray.length(); i < n; i++) {
				try {
					// Each item needs geoname_id, name and value. If an item is missing one, the
					// loop stops and the rows built so far are returned.
					JSONObject item = (JSONObject)jsonArray.get(i);
                    String id = item.getString("geoname_id");
                    String title = item.getString("name");
                    if (DebugFlags.enabled) {
                        title += " \"" + id + "\"";
                    }
                    String text1 = item.getString("value");
                    String text2 = "";
                    int separatorIndex = text1.indexOf(", ");
                    // text2 is everything after the first ", " in value; for example, "Paris,
                    // Ile-de-France, France" gives "Ile-de-France, France". With no separator,
                    // text2 stays empty.
                    if (separatorIndex != -1) text2 = text1.substring(separatorIndex + 2);
                    // The whole JSON item is stored as the intent data, so the chosen suggestion
                    // carries the full server record.
                    matrixCursor.addRow(new Object[]{id, title, text2, JsonUtil.toStringOrNull(item), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime"});
				}
				catch (JSONException x) {
					Log2.error(x);
					return matrixCursor;
				}
			}

			return matrixCursor;
		}
		else {
			if (isTV) return matrixCursor;

			// connected is true only once the request was attempted. So a lock or offline state
			// reads "Network not available", while HTTP, parse and IO failures read "Network
			// error".
			String title = connected ? Localization.translate("Network error") : Localization.translate("Network not available");
			int iconId = R.drawable.ic_action_about;
			matrixCursor.addRow(new Object[]{"0", title, "", "error", iconId, R.drawable.ic_yowindow_card, "application/mime"});
	        return matrixCursor;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
