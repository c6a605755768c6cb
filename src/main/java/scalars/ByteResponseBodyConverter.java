/*
 * Parses the whole response body text as a decimal byte; bad or out-of-range text throws
 * NumberFormatException.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class ByteResponseBodyConverter implements Converter<ResponseBody, Byte> {
  static final ByteResponseBodyConverter INSTANCE = new ByteResponseBodyConverter();

  @Override
  public Byte convert(ResponseBody value) throws IOException {
    return Byte.valueOf(value.string());
  }
}
