package async;

import kotlin.jvm.functions.Function0;

public final class NestedInvoker {
   public static final Object invokeNested(Function0 action) {
      // Unchecked call through the raw Action; the outer action must return an Action or a
      // ClassCastException results.
      return invokeInner(action);
   }

   // Invokes the outer action, then the action it returned.
   private static final <T> T invokeInner(Function0<? extends Function0<? extends T>> action) {
      return action.invoke().invoke();
   }
}
