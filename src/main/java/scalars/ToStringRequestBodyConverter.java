package scalars;

import retrofit2.Converter;

import okhttp3.RequestBody;
import okhttp3.MediaType;

/** Converter to request body from {@link String}, {@code int}, etc. by {@link String#valueOf(Object)}. */
final class ToStringRequestBodyConverter<T> implements Converter<T, RequestBody> {
  static final ToStringRequestBodyConverter<Object> INSTANCE = new ToStringRequestBodyConverter<>();

  private static final MediaType TEXT_PLAIN_MEDIA_TYPE =
      MediaType.get("text/plain; charset=UTF-8");

  /**
   * Stateless, so the single INSTANCE is shared across all calls.
   */
  private ToStringRequestBodyConverter() {
  }

  @Override
  public RequestBody convert(T value) {
    return RequestBody.create(TEXT_PLAIN_MEDIA_TYPE, String.valueOf(value));
  }
}
