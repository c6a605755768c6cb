/*
 * One shared instance, whose convert method picks the formula from the pair of unit ids.
 */
package data;

/**
 * Converts temperatures between Celsius ("c") and Fahrenheit ("f").
 */
public final class TemperatureConverter {

    private static final TemperatureConverter instance = new TemperatureConverter();

    private TemperatureConverter() {
    }

    public static TemperatureConverter getInstance() {
        return instance;
    }

    public float convert(String fromType, String toType, float value) {
        // This check comes first, so equal ids, even unknown ones, return the value unchanged.
        if (fromType.equals(toType)) return value;
        // For example, 20 °C gives 20 * 9 / 5 + 32 = 68 °F, and the next case turns 68 back into
        // 20.
        if ("c".equals(fromType) && "f".equals(toType)) return value * 9f / 5f + 32f;
        if ("f".equals(fromType) && "c".equals(toType)) return (value - 32f) * 5f / 9f;
        throw new IllegalArgumentException("Unknown temperature conversion " + fromType + " -> " + toType);
    }
}
