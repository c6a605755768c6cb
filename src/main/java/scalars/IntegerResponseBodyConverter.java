package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Surrounding whitespace or out-of-range values throw NumberFormatException.
 */
final class IntegerResponseBodyConverter implements Converter<d0_2, Integer> {
  static final IntegerResponseBodyConverter INSTANCE = new IntegerResponseBodyConverter();

  @Override
  public Integer convert(d0_2 value) {
    return Integer.valueOf(value.T());
  }
}
