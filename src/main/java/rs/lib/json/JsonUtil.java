/*
 * Helpers that read and write org.json values, catching each JSONException they meet by logging it
 * and then returning a default or null, or doing nothing. Slash-separated paths are resolved by
 * getValueByPath, which walks nested objects and can create missing ones. getObjectOrCreate,
 * getArrayCreate, remove2 and putByPath all build on that walk. The int and long getters read the
 * value through getString and parse it, falling back to the caller's default.
 */
package rs.lib.json;

import app.config2.DebugFlags;
import core.ErrorUtil;
import app.config2.Log2;

import app.math.PathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device2.Assertions;

public class JsonUtil {

	/**
	 * A null json is ignored, and a failed put is logged rather than thrown; the other put helpers
	 * that check for null follow the same pattern.
	 */
	public static void putObjectSafe(JSONObject json, String name, JSONObject v) {
		if (json == null) return;
		try {
			json.put(name, v);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void putBoolean(JSONObject json, String name, boolean v) {
		if (json == null) return;
		try {
			json.put(name, v);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void remove2(JSONObject json, String path) {
		// Resolves the parent through getValue, so a path with no "/" passes a null parent path,
		// which returns json itself. A missing parent makes the cast value null, and nothing is
		// removed.
		json = (JSONObject)getValue(json, PathUtil.getParentPath(path));
		if (json == null) return;
		json.remove(PathUtil.lastSegment(path));
	}

	public static String toStringOrNull(JSONObject json) {
		if (json == null) return null;
		return json.toString();
	}

	public static String toPrettyString(JSONObject json) {
		if (json == null) return null;
		try {
			// Indents each nesting level by four spaces.
			return json.toString(4);
		} catch (JSONException e) {
            Log2.logException(e);
			return null;
		}
	}

	/**
	 * An out-of-range index is logged and gives null, but a null array is not checked and throws
	 * NullPointerException.
	 */
	public static Object getArrayItem (JSONArray array, int index) {
		try {
			return array.get(index);
		} catch (JSONException e) {
            Log2.logException(e);
			return null;
		}
	}

	/**
	 * Returns the named element as an array. A single JSONObject is wrapped
	 * into a new array, which replaces it in the parent.
	 * 
	 * @return array, or NULL if there is no such element
	 */
	public static JSONArray getArray (JSONObject json, String name) {
		return getArrayCreate(json, name, false);
	}

	/**
	 * Has four outcomes: a single object is wrapped and written back at the same path, and an
	 * array is returned as is. Any other non-null value throws. A missing value gives null, or
	 * with doCreate a new empty array stored at the path, with missing parents created by
	 * putByPath.
	 */
	public static JSONArray getArrayCreate(JSONObject json, String name, boolean doCreate) {
		Object o = getValue(json, name);
		if (o instanceof JSONObject) {
			JSONArray array = new JSONArray();
			array.put(o);
			try {
				// name may be a path, so the array replaces the nested value in its parent.
				putByPath(json, name, array);
			} catch (JSONException e) {
                Log2.logException(e);
			}
			return array;
		} else if (o instanceof JSONArray) {
			return (JSONArray)o;
		}
		else if (o != null) {
			// For example, a string or number stored under name ends up here rather than being
			// wrapped.
			throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + JsonUtil.toStringOrNull(json));
		}
		else if (!doCreate) {
			return null;
		}
		else {
			JSONArray array = new JSONArray();
			try {
				putByPath(json, name, array);
			} catch (JSONException e) {
                Log2.logException(e);
			}
			return array;
		}
	}

	/**
	 * Missing parent objects along the path are created as empty objects. If the parent cannot be
	 * resolved, for example because a non-object value sits in the way outside debug mode, the
	 * value is silently not stored.
	 */
	private static void putByPath(JSONObject json, String path, Object v) throws JSONException {
		JSONObject parent = getObjectOrCreate(json, PathUtil.getParentPath(path), true);
		if (parent != null) parent.put(PathUtil.lastSegment(path), v);
	}
	

	public static String getString (JSONObject json, String name) {
		return getStringOr(json, name, null);
	}

	/**
	 * The has check lets a missing key return def without logging; only a present value that
	 * cannot be read as a string is logged.
	 */
	public static String getStringOr (JSONObject json, String name, String def) {
		if (json == null) return def;
		if (!json.has(name)) return def;
		try {
			return json.getString(name);
		} catch (JSONException e) {
            Log2.logException(e);
			return def;
		}
	}

	/**
	 * A missing key or a null json gives false.
	 */
	public static boolean getBoolean (JSONObject json, String name) {
		return getBooleanOr(json, name, false);
	}

	public static boolean getBooleanOr (JSONObject json, String name, boolean or) {
		if (json == null) return or;
		if (!json.has(name)) return or;
		try {
			return json.getBoolean(name);
		} catch (JSONException e) {
            Log2.logException(e);
			return or;
		}
	}
	
	public static Object getValue (JSONObject json, String path) {
		return getValueByPath(json, path, false);
	}

	/**
	 * A null path returns json itself. A path without "/" is a single-key lookup. Otherwise each
	 * segment is looked up in turn: for "a/b/c", a and b must be objects, while c is returned
	 * whatever its type. With doCreate, every missing segment, including the last, becomes a new
	 * empty object.
	 */
	public static Object getValueByPath(JSONObject json, String path, boolean doCreate) {
		if (json == null) return null;
		if (path == null) return json;
		try {
			if (path.indexOf("/") == -1) {
				Object obj = json.has(path) ? json.get(path) : null;
				if (obj == null && doCreate) {
					obj = new JSONObject();
					json.put(path, obj);
				}
				return obj;
			}

			// String.split keeps a leading empty segment, so "/a" looks up the key "" before "a".
			String[] split = path.split("/");
			Object obj = null;
			for (int i = 0; i < split.length; i++) {
				String p = split[i];
				obj = json.has(p) ? json.get(p) : null;
				if (obj == null && doCreate) {
					obj = new JSONObject();
					json.put(p, obj);
				}
				if (obj == null) return null;
				if (i != split.length - 1) {
					// Only intermediate segments must be objects; a non-object in the middle stops
					// the walk with null.
					if (!(obj instanceof JSONObject)) {
						Log2.logError("node is not JSONObject, path=" + p);
						return null;
					}
					json = (JSONObject)obj;
				}
			}
			return obj;
		} catch (JSONException e) {
			Log2.logError(ErrorUtil.describe(e));
			return null;
		}
	}

	/**
	 * The present value is read as a string and parsed by Assertions.parseFloat; a failed read
	 * returns NaN, not def.
	 */
	public static float getFloat (JSONObject obj, String name, float def) {
		if (obj == null) return def;
		try {
			if (!obj.has(name)) return def;
			String s = obj.getString(name);
			return Assertions.parseFloat(s);
		} catch (JSONException e) {
            Log2.logException(e);
			return Float.NaN;
		}
	}

	/**
	 * Gives -1 when the key is missing or the value does not parse.
	 */
	public final static int getInt(JSONObject obj, String name) {
		return getIntOr(obj, name, -1);
	}

	public final static int getIntOr(JSONObject obj, String name, int or) {
		String s = getString(obj, name);
		if (s == null) return or;
		try {
			// On NumberFormatException, or keeps the caller's default, so "12x" or "12.5" logs a
			// warning and returns or.
			or = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			Log2.logWarning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + s);
		}
		return or;
	}
	
	public static JSONObject getObject(JSONObject json, String name) {
		return getObjectOrCreate(json, name, false);
	}

	/**
	 * A value that is present but not an object throws IllegalArgumentException when
	 * DebugFlags.isDebug is set; otherwise it is logged and null is returned.
	 */
	public static JSONObject getObjectOrCreate(JSONObject json, String name, boolean doCreate) {
		Object obj = getValueByPath(json, name, doCreate);
		if (obj == null) return null;
		if (!(obj instanceof JSONObject)) {
			String s = "child is not a JSONObject, path=" + name + ", parent...\n" + JsonUtil.toStringOrNull(json);
			Log2.logError(s);
			if (DebugFlags.isDebug) {
				throw new IllegalArgumentException(s);
			}
			return null;
		}
		return (JSONObject)obj;
	}

	/**
	 * Same parsing as getIntOr, using long: an unparseable value keeps def.
	 */
	public static long getLongOr(JSONObject obj, String name, long def) {
		String s = getString(obj, name);
		if (s == null) return def;
		try {
			def = Long.parseLong(s);
		} catch (NumberFormatException e) {
			Log2.logWarning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + s);
		}
		return def;
	}

	/**
	 * Returns the object's values in the order its names() gives them. With doCreate, a missing
	 * path is created as an empty object, which yields an empty array.
	 */
	public static JSONArray getValues(JSONObject json, String name, boolean doCreate) {
		JSONObject obj = getObjectOrCreate(json, name, doCreate);
		if (obj == null) return null;
		JSONArray names = obj.names();
		// names() gives null for an empty object, so an empty array is returned instead. The
		// result holds the values in key order.
		if (names == null) return new JSONArray();
		try {
			return obj.toJSONArray(names);
		} catch (JSONException e) {
            Log2.logException(e);
			return new JSONArray();
		}
	}


	/**
	 * Reads the whole stream with the platform default charset and does not close it, so the
	 * caller still owns the stream. Empty input gives null, while other text that is not a JSON
	 * object makes the JSONObject constructor throw JSONException.
	 */
	public static JSONObject readObject(InputStream is) throws IOException, JSONException {
		// Read in the characters
		
		InputStreamReader reader = new InputStreamReader(is);

		// Build up the intermediate data buffer
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, read);
		}
		// Instantiate a JSONObject from the text read
		String s = builder.toString();
		if ("".equals(s)) return null;
		JSONObject jsonObject = new JSONObject(s);
		return jsonObject;
	}

	/**
	 * Null input gives null without logging, and unparseable text is logged and also gives null.
	 */
	public static JSONObject parseObject (String s) {
		if (s == null) return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
            Log2.logException(e);
			return null;
		}
	}

	/**
	 * Unlike putObjectSafe, json is not null-checked, so a null json throws NullPointerException.
	 */
	public static void putObject(JSONObject json, String name, JSONObject obj) {
		try {
			json.put(name, obj);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void putDouble(JSONObject obj, String name, double d) {
		if (obj == null) return;
		// org.json rejects NaN in put, so the key is removed instead; an infinite value still
		// reaches put, where the failure is logged.
		if (Double.isNaN(d)) {
			obj.remove(name);
			return;
		}
		try {
			obj.put(name, d);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void putInt(JSONObject json, String name, int v) {
		if (json == null) return;
		try {
			json.put(name, v);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void putLong(JSONObject json, String name, long v) {
		if (json == null) return;
		try {
			json.put(name, v);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}

	public static void putString(JSONObject json, String name, String v) {
		if (json == null) return;
		try {
			json.put(name, v);
		} catch (JSONException e) {
            Log2.logException(e);
		}
	}
}
