/*
 * Describes a type by its classifier, type arguments and nullability mark.
 */
package app.reflect;

import java.util.List;

public interface Type extends Annotated {

    boolean isMarkedNullable();

    List<TypeProjection> getArguments();

    Classifier getClassifier();
}
