/*
 * Runtime-retained annotation listing alternative names; its empty target list permits no direct
 * use on declarations.
 */
package app.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Aliases {
   String[] names();
}
