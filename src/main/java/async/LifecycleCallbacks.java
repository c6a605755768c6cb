package async;

import base.Unit;
import functions.Action;

public interface LifecycleCallbacks {
   /**
    * Callback run when the lifecycle starts.
    */
   void addStartListener(Action<Unit> callback);

   void addStopListener(Action<Unit> callback);
}
