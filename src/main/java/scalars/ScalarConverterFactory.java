/*
 * Plugs into Retrofit to convert String and the primitive scalar types, in both primitive and
 * boxed form, to and from HTTP bodies. For requests, every supported type shares one converter
 * that writes the value's text. For responses, each type gets its own parsing converter, and a
 * primitive and its boxed class map to the same one.
 */
package scalars;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * A converter factory which handles {@link String}, {@code int}, etc.
 */
public final class ScalarConverterFactory extends Converter.Factory {

  /**
   * Instances come only from create(), and the factory holds no state.
   */
  private ScalarConverterFactory() {

  }

  /**
   * Creates a converter factory for {@link String}, {@code int},
   * etc.
   */
  public static ScalarConverterFactory create() {
    return new ScalarConverterFactory();
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(
      Type type,
      Annotation[] parameterAnnotations,
      Annotation[] methodAnnotations,
      Retrofit retrofit) {
    // Types are compared as exact Class objects, so a parameterized or other Type form never
    // matches; all seventeen listed types share one converter.
    if (type == String.class
        || type == boolean.class
        || type == Boolean.class
        || type == byte.class
        || type == Byte.class
        || type == char.class
        || type == Character.class
        || type == double.class
        || type == Double.class
        || type == float.class
        || type == Float.class
        || type == int.class
        || type == Integer.class
        || type == long.class
        || type == Long.class
        || type == short.class
        || type == Short.class) {
      return ToStringRequestBodyConverter.INSTANCE;
    }
    // Null tells Retrofit this factory does not handle the type, so Retrofit asks the next
    // registered factory.
    return null;
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(
      Type type,
      Annotation[] annotations,
      Retrofit retrofit) {
    // Each returned converter is a static singleton shared by every factory instance and every
    // call.
    if (type == String.class) {
      return StringResponseBodyConverter.INSTANCE;
    }
    if (type == Boolean.class || type == boolean.class) {
      return BooleanResponseBodyConverter.INSTANCE;
    }
    if (type == Byte.class || type == byte.class) {
      return ByteResponseBodyConverter.INSTANCE;
    }
    if (type == Character.class || type == char.class) {
      return CharacterResponseBodyConverter.INSTANCE;
    }
    if (type == Double.class || type == double.class) {
      return DoubleResponseBodyConverter.INSTANCE;
    }
    if (type == Float.class || type == float.class) {
      return FloatResponseBodyConverter.INSTANCE;
    }
    if (type == Integer.class || type == int.class) {
      return IntegerResponseBodyConverter.INSTANCE;
    }
    if (type == Long.class || type == long.class) {
      return LongResponseBodyConverter.INSTANCE;
    }
    if (type == Short.class || type == short.class) {
      return ShortResponseBodyConverter.INSTANCE;
    }
    return null;
  }
}
