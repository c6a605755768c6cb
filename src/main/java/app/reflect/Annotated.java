package app.reflect;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * An element that can carry annotations.
 */
public interface Annotated {

    List<Annotation> getAnnotations();
}
