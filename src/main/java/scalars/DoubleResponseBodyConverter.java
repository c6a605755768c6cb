/*
 * Parses the whole response body text with Double.valueOf, which ignores surrounding whitespace
 * and throws NumberFormatException on bad text.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class DoubleResponseBodyConverter implements Converter<ResponseBody, Double> {
  static final DoubleResponseBodyConverter INSTANCE = new DoubleResponseBodyConverter();

  @Override
  public Double convert(ResponseBody value) throws IOException {
    return Double.valueOf(value.string());
  }
}
