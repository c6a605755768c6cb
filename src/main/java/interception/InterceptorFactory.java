/*
 * Each call returns a new IndexedInterceptor built with the given stepsToFail count.
 */
package interception;

public final class InterceptorFactory {
   public static final IndexedInterceptor create(int stepsToFail) {
      return new IndexedInterceptor(stepsToFail);
   }
}
