package scalars;

import retrofit2.Converter;

import s3.d0_2;

/**
 * Double.valueOf trims surrounding whitespace and also accepts "NaN" and "Infinity".
 */
final class DoubleResponseBodyConverter implements Converter<d0_2, Double> {
  static final DoubleResponseBodyConverter INSTANCE = new DoubleResponseBodyConverter();

  @Override
  public Double convert(d0_2 value) {
    return Double.valueOf(value.T());
  }
}
