/*
 * Lists the three variance kinds: invariant, in and out.
 */
package app.reflect;

public enum Variance {

    INVARIANT,
    IN,
    OUT;
}
