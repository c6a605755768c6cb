/*
 * Checks the animation helpers without any view or stage. A float property animator writes
 * interpolated values into a plain object, a long evaluator interpolates large values exactly, and
 * two interpolators are sampled at fixed fractions.
 */
package animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyAnimatorTest {
    static class Box {
        float x;
    }

    /**
     * Exposes Box.x as an animatable float property. Its getter and setter cast the target to Box,
     * so they only work on Box instances.
     */
    static class XProperty extends FloatProperty<Object> {
        XProperty() {
            super("x");
        }

        @Override
        public Float getValue(Object target) {
            return ((Box) target).x;
        }

        @Override
        public void setFloatValue(Object target, float value) {
            ((Box) target).x = value;
        }
    }

    @Test
    public void animationReachesItsEndValue() {
        Box box = new Box();
        // Halfway between 10 and 30 the value is 10 + 0.5 × 20 = 20. At fraction 1 it lands
        // exactly on 30.
        PropertyAnimator animator = PropertyAnimator.Factory.ofFloat(new XProperty(), 10f, 30f);
        animator.calculate(0.5f);
        animator.applyValue(box);
        assertEquals(20f, box.x, 1e-4f);
        animator.calculate(1f);
        animator.applyValue(box);
        assertEquals(30f, box.x, 1e-4f);
    }

    @Test
    public void longValuesAsTimestampsInterpolateExactly() {
        // A moment's local time in ms, animated an hour on: the halfway value is exact.
        long value = new LongEvaluator().evaluate(0.5f, 1_700_000_000_000L, 1_700_003_600_000L);
        assertEquals(1_700_001_800_000L, value);
    }

    @Test
    public void interpolators() {
        assertEquals(0.5f, new DefaultInterpolator().getInterpolation(0.5f), 1e-4f);
        assertEquals(1f, new DefaultInterpolator().getInterpolation(1f), 1e-4f);
        // LinearInterpolator2 must return its input unchanged, so the test checks it with a
        // tighter tolerance.
        assertEquals(0.25f, new LinearInterpolator2().getInterpolation(0.25f), 1e-6f);
    }
}
