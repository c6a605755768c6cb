package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Float.valueOf trims surrounding whitespace; a value too large for float becomes Infinity.
 */
final class FloatResponseBodyConverter implements Converter<d0_2, Float> {
  static final FloatResponseBodyConverter INSTANCE = new FloatResponseBodyConverter();

  @Override
  public Float convert(d0_2 value) {
    return Float.valueOf(value.T());
  }
}
