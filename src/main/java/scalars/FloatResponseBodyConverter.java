/*
 * Parses the whole response body text with Float.valueOf, which ignores surrounding whitespace and
 * throws NumberFormatException on bad text.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class FloatResponseBodyConverter implements Converter<ResponseBody, Float> {
  static final FloatResponseBodyConverter INSTANCE = new FloatResponseBodyConverter();

  @Override
  public Float convert(ResponseBody value) throws IOException {
    return Float.valueOf(value.string());
  }
}
