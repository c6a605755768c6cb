package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Values outside -32768..32767 throw NumberFormatException.
 */
final class ShortResponseBodyConverter implements Converter<d0_2, Short> {
  static final ShortResponseBodyConverter INSTANCE = new ShortResponseBodyConverter();

  @Override
  public Short convert(d0_2 value) {
    return Short.valueOf(value.T());
  }
}
