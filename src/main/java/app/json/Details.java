package app.json;

import kotlinx.serialization.json.Json;

/**
 * The JSON format an encoder or decoder works with.
 */
public final class Details {

   private final Json json;

   public Details(Json json) {
      this.json = json;
   }

   public Json getJson() {
      return json;
   }
}
