/*
 * Holds one type argument, either a variance with a type or the shared STAR value where both are
 * null. The constructor rejects any mix of the two, and toString renders "*", the bare type, or
 * the type with an in or out prefix.
 */
package app.reflect;

/**
 * A type argument: a type with its variance, or the star projection (both null).
 */
public final class TypeProjection {

    public static final TypeProjection STAR = new TypeProjection(null, null);

    private final Variance variance;
    private final Type type;

    public TypeProjection(Variance variance, Type type) {
        // Exactly one null is refused, so (null, someType) and (someVariance, null) both throw.
        if ((variance == null) != (type == null)) {
            throw new IllegalArgumentException("Star projection must have no type specified.");
        }
        this.variance = variance;
        this.type = type;
    }

    public Variance getVariance() {
        return variance;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        if (variance == null) return "*";
        // The lookup table turns the variance's ordinal into a case: 1 prints the type alone, 2
        // prefixes "in", and anything else prefixes "out".
        switch (VarianceMappings.$SwitchMap$app$reflect$Variance[variance.ordinal()]) {
            case 1:
                return String.valueOf(type);
            case 2:
                return "in " + type;
            default:
                return "out " + type;
        }
    }
}
