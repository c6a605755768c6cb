/*
 * A package-private singleton Interceptor whose only behavior of its own is a fixed toString.
 */
package interception;

final class DefaultInterceptor extends Interceptor {
   public static final DefaultInterceptor instance = new DefaultInterceptor();

   private DefaultInterceptor() {
   }

   @Override
   public String toString() {
      return "DefaultInterceptor";
   }
}
