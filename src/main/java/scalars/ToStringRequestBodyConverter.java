package scalars;

import retrofit2.Converter;

import s3.b0_2;
import s3.v_2;

/** Converter to request body from {@link String}, {@code int}, etc. by {@link String#valueOf(Object)}. */
final class ToStringRequestBodyConverter<T> implements Converter<T, b0_2> {
  static final ToStringRequestBodyConverter<Object> INSTANCE = new ToStringRequestBodyConverter<>();

  private static final v_2 TEXT_PLAIN_MEDIA_TYPE =
      v_2.c("text/plain; charset=UTF-8");

  /**
   * Stateless, so the single INSTANCE is shared across all calls.
   */
  private ToStringRequestBodyConverter() {
  }

  @Override
  public b0_2 convert(T value) {
    return b0_2.d(TEXT_PLAIN_MEDIA_TYPE, String.valueOf(value));
  }
}
