/*
 * Keeps a set of enabled string keys as true-valued booleans under "valdeRo" in the Options JSON,
 * and copies them to and from an Android Bundle.
 */
package app.settings2;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class ValdeRoOptions {

    private static JSONObject getValdeRoJson(boolean create) {
        JSONObject valdeRoJson = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "valdeRo", create);
        if (create) Options.getWrite().invalidate();
        return valdeRoJson;
    }

    public List<String> getEnabledKeys() {
        // Uses create true even though it only reads, so each call creates the object if needed
        // and invalidates the options. Keys whose value is not true are skipped.
        JSONObject json = getValdeRoJson(true);
        List<String> list = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean enabled = JsonUtil.getBooleanOr(json, key, false);
            if (enabled) {
                list.add(key);
            }
        }
        return list;
    }

    public Bundle toBundle() {
        List<String> list = getEnabledKeys();
        Bundle bundle = new Bundle();
        for (String key: list) {
            bundle.putBoolean(key, true);
        }
        return bundle;
    }

    /**
     * Only enables keys. Keys that are absent from the bundle, false, or not booleans
     * (Bundle.getBoolean returns the false default for those) leave the stored state unchanged, so
     * nothing is ever disabled here.
     */
    public void applyBundle(Bundle bundle) {
        Set<String> keySet = bundle.keySet();
        for (String key: keySet) {
            boolean enabled = bundle.getBoolean(key, false);
            if (enabled) enableKey(key);
        }
    }

    public void enableKey(String key) {
        JSONObject json = getValdeRoJson(true);
        JsonUtil.putBoolean(json, key, true);
        Options.getWrite().invalidate();
    }

}
