/*
 * Parses the whole response body text as a decimal int; whitespace such as a trailing newline is
 * not trimmed and throws NumberFormatException.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class IntegerResponseBodyConverter implements Converter<ResponseBody, Integer> {
  static final IntegerResponseBodyConverter INSTANCE = new IntegerResponseBodyConverter();

  @Override
  public Integer convert(ResponseBody value) throws IOException {
    return Integer.valueOf(value.string());
  }
}
