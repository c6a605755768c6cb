/*
 * Turns a response body into one char: the body text must be exactly one char long, otherwise an
 * IOException reports its length, so an empty body also fails.
 */
package scalars;

import java.io.IOException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

final class CharacterResponseBodyConverter implements Converter<ResponseBody, Character> {
  static final CharacterResponseBodyConverter INSTANCE = new CharacterResponseBodyConverter();

  @Override
  public Character convert(ResponseBody value) throws IOException {
    String str = value.string();
    if (str.length() != 1) {
      throw new IOException("Expected body of length 1 for Character conversion but was " + str.length());
    }
    return Character.valueOf(str.charAt(0));
  }
}
