package app.reflect;

/**
 * A class or a type parameter: what a type is made of.
 */
public interface Classifier {
}
