package app.reflect;

/**
 * An element with a name.
 */
public interface Named {

    String getName();
}
