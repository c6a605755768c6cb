package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Any text other than "true" (in any letter case) gives false; this never throws.
 */
final class BooleanResponseBodyConverter implements Converter<d0_2, Boolean> {
  static final BooleanResponseBodyConverter INSTANCE = new BooleanResponseBodyConverter();

  @Override
  public Boolean convert(d0_2 value) {
    return Boolean.valueOf(value.T());
  }
}
