package yo.lib.mp.gl.landscape.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The deltas of the landscape infos of a collection since its last dispatch, by landscape id.
 */
public class LandscapeInfoCollectionDelta {
    public final Map<String, List<LandscapeInfoDelta>> map = new LinkedHashMap<>();

    public void put(String id, LandscapeInfoDelta delta) {
        List<LandscapeInfoDelta> list = map.get(id);
        if (list == null) {
            list = new ArrayList<>();
            map.put(id, list);
        }
        list.add(delta);
    }

    public Map<String, List<LandscapeInfoDelta>> getMap() {
        return map;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public String toString() {
        return "ids=" + map.keySet();
    }
}
