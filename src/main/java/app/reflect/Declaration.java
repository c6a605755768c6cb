/*
 * Joins naming, annotations and the classifier role, and redeclares hashCode.
 */
package app.reflect;

public interface Declaration<T> extends Named, Annotated, Classifier {

    String getName();

    @Override
    int hashCode();
}
