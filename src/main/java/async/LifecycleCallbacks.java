/*
 * Registers Kotlin zero-argument callbacks to run on start and stop events.
 */
package async;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface LifecycleCallbacks {
   void addStartListener(Function0<Unit> callback);

   void addStopListener(Function0<Unit> callback);
}
