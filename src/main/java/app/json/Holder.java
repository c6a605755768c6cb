package app.json;

/**
 * Encoder side that exposes the same details as its decoding counterpart.
 */
public interface Holder extends codec.Encoder, codec.CompositeEncoder {
   Details getDetails();
}
