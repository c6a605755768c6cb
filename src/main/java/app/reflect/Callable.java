/*
 * Describes a reflected callable: calling it by position or by map, and reading its parameters,
 * return type and modifier flags.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

public interface Callable<R> extends Annotated {

    R call(Object... args);

    R callBy(Map<Object, ? extends Object> args);

    List<Object> getParameters();

    Type getReturnType();

    List<Object> getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
