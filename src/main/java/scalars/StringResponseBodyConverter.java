/*
 * Returns the whole response body as text, read in full by ResponseBody.string and decoded with
 * the body's charset.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class StringResponseBodyConverter implements Converter<ResponseBody, String> {
  static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

  @Override
  public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
