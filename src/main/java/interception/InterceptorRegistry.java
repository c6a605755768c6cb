package interception;

import java.util.concurrent.locks.ReentrantLock;

public final class InterceptorRegistry {
   /**
    * Starts as the default interceptor, and nothing shown replaces it.
    */
   private static Interceptor current = DefaultInterceptor.instance;

   static {
      // The lock is created but never kept.
      new ReentrantLock();
   }

   public static final Interceptor getCurrent() {
      return current;
   }
}
