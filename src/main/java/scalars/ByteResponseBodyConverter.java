package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Non-numeric text or values outside -128..127 (for example "128") throw NumberFormatException.
 */
final class ByteResponseBodyConverter implements Converter<d0_2, Byte> {
  static final ByteResponseBodyConverter INSTANCE = new ByteResponseBodyConverter();

  @Override
  public Byte convert(d0_2 value) {
    return Byte.valueOf(value.T());
  }
}
