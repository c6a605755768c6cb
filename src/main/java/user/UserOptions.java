/*
 * Stores the user id and token as strings in the "user" node of the options JSON. Getters read
 * with write false and give null when the key is unset; setters pass write true, put the string,
 * then invalidate the write options.
 */
package user;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The signed-in user's id and token, kept in the "user" node of the options.
 */
public class UserOptions {
    private static JSONObject getUserNode(boolean write) {
        return JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "user", write);
    }

    public static String getUserId() {
        return JsonUtil.getStringOr(getUserNode(false), "userId", null);
    }

    public static void setUserId(String value) {
        JsonUtil.putString(getUserNode(true), "userId", value);
        Options.getWrite().invalidate();
    }

    public static String getToken() {
        return JsonUtil.getStringOr(getUserNode(false), "token", null);
    }

    public static void setToken(String value) {
        JsonUtil.putString(getUserNode(true), "token", value);
        Options.getWrite().invalidate();
    }
}
