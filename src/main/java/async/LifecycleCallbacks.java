package async;

import app.lang.Unit;
import app.config2.Action;

public interface LifecycleCallbacks {
   /**
    * Callback run when the lifecycle starts.
    */
   void addStartListener(Action<Unit> callback);

   void addStopListener(Action<Unit> callback);
}
