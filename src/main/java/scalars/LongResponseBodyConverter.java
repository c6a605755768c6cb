package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Values outside the long range throw NumberFormatException.
 */
final class LongResponseBodyConverter implements Converter<d0_2, Long> {
  static final LongResponseBodyConverter INSTANCE = new LongResponseBodyConverter();

  @Override
  public Long convert(d0_2 value) {
    return Long.valueOf(value.T());
  }
}
