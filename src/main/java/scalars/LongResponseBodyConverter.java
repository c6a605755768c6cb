/*
 * Parses the whole response body text as a decimal long; any whitespace, bad digits or
 * out-of-range text throws NumberFormatException.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class LongResponseBodyConverter implements Converter<ResponseBody, Long> {
  static final LongResponseBodyConverter INSTANCE = new LongResponseBodyConverter();

  @Override
  public Long convert(ResponseBody value) throws IOException {
    return Long.valueOf(value.string());
  }
}
