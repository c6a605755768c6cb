/*
 * Serialization decoder, for single and composite values, that also exposes Details and a
 * JsonElement form.
 */
package app.json;

import kotlinx.serialization.json.JsonElement;

public interface JsonSerializable extends kotlinx.serialization.encoding.Decoder, kotlinx.serialization.encoding.CompositeDecoder {
   Details getDetails();

   JsonElement toJson();
}
