/*
 * Reads the whole response body as text and parses it with Boolean.valueOf, so any text other than
 * true, ignoring case, gives false.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class BooleanResponseBodyConverter implements Converter<ResponseBody, Boolean> {
  static final BooleanResponseBodyConverter INSTANCE = new BooleanResponseBodyConverter();

  @Override
  public Boolean convert(ResponseBody value) throws IOException {
    return Boolean.valueOf(value.string());
  }
}
