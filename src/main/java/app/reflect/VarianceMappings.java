package app.reflect;

/**
 * Branch index of each variance, for switches over it.
 */
public final class VarianceMappings {

    public static final int[] $SwitchMap$app$reflect$Variance = new int[Variance.values().length];

    static {
        $SwitchMap$app$reflect$Variance[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$app$reflect$Variance[Variance.IN.ordinal()] = 2;
        $SwitchMap$app$reflect$Variance[Variance.OUT.ordinal()] = 3;
    }
}
