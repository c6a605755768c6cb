package async;

import app.config2.Action;

public final class NestedInvoker {
   public static final Object invokeNested(Action action) {
      // Unchecked call through the raw Action; the outer action must return an Action or a
      // ClassCastException results.
      return invokeInner(action);
   }

   // Invokes the outer action, then the action it returned.
   private static final <T> T invokeInner(Action<? extends Action<? extends T>> action) {
      return action.invoke().invoke();
   }
}
