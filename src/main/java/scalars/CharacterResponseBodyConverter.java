package scalars;

import java.io.IOException;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Only text of exactly one char is accepted.
 */
final class CharacterResponseBodyConverter implements Converter<d0_2, Character> {
  static final CharacterResponseBodyConverter INSTANCE = new CharacterResponseBodyConverter();

  @Override
  public Character convert(d0_2 value) throws IOException {
    String str = value.T();
    // Empty text is rejected, and so is any longer text, including a surrogate pair of length 2.
    if (str.length() != 1) {
      throw new IOException("Expected body of length 1 for Character conversion but was " + str.length());
    }
    return Character.valueOf(str.charAt(0));
  }
}
