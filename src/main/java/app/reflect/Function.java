/*
 * Adds external, infix, inline and operator flags to a callable Kotlin function.
 */
package app.reflect;

public interface Function<R> extends Callable<R>, kotlin.Function<R> {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
