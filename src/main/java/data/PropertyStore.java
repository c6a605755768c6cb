/*
 * Holds one process-wide map from string keys to inner string-to-object maps, handed out through a
 * raw-typed getter.
 */
package data;

import java.util.HashMap;
import java.util.Map;

public final class PropertyStore {

  private static final Map<String, Map<String, Object>> properties = new HashMap<String, Map<String, Object>>();

  public final static Map getProperties() {
    return properties;
  }
}
