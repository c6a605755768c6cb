/*
 * Serialization encoder, for single and composite values, that also exposes its Details.
 */
package app.json;

public interface Holder extends kotlinx.serialization.encoding.Encoder, kotlinx.serialization.encoding.CompositeEncoder {
   Details getDetails();
}
