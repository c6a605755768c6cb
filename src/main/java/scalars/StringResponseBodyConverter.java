package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * The text is passed through unchanged, with no parsing.
 */
final class StringResponseBodyConverter implements Converter<d0_2, String> {
  static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

  @Override
  public String convert(d0_2 value) {
    return value.T();
  }
}
