/*
 * Derives an app-wide visibility state from activity lifecycle callbacks by counting started and
 * resumed activities. Each start, resume, pause or stop adjusts a counter and then calls
 * updateState. updateState rejects negative counts and maps the counts to foreground (some
 * resumed), visible (started but none resumed) or background (neither). It dispatches stateChanged
 * only when that state differs from the stored one. The counters move only while the tracker is
 * registered for lifecycle callbacks; creation, destruction and state saving leave them alone.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.config2.Log2;

import rs.lib.mp.event.Signal;

public class ActivityStateTracker implements Application.ActivityLifecycleCallbacks {
   private static String LOG_TAG = "ActivityLifecycle";
   public static int STATE_FOREGROUND = 1;
   public static int STATE_VISIBLE = 2;
   public static int STATE_BACKGROUND = 3;
   /**
    * Activities between onActivityResumed and onActivityPaused; onActivityPaused keeps it from
    * going below zero.
    */
   private int resumedCount;
   /**
    * Activities between onActivityStarted and onActivityStopped; a stop without a matching start
    * would make it negative, and updateState would then throw.
    */
   private int startedCount;
   public Signal stateChanged = new Signal<>();
   /**
    * Starts as background; updateState rewrites it whenever the counts give a different state.
    */
   public int state;

   public ActivityStateTracker() {
      this.state = STATE_BACKGROUND;
   }

   /**
    * A resumed activity implies a started one, so resumed > 0 with started == 0 throws instead of
    * yielding a state; e.g. started=2, resumed=0 gives visible, and started=2, resumed=1 gives
    * foreground.
    */
   private int computeState() {
      int started = this.startedCount;
      int result;
      if(started == 0 && this.resumedCount == 0) {
         result = STATE_BACKGROUND;
      } else if(this.resumedCount > 0) {
         if(started == 0) {
            throw new IllegalStateException("started=0 and resumed=" + this.resumedCount);
         }

         result = STATE_FOREGROUND;
      } else {
         if(started <= 0) {
            throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + this.resumedCount);
         }

         result = STATE_VISIBLE;
      }

      return result;
   }

   private void log(String message) {
      Log.d(LOG_TAG, message);
   }

   private void updateState() {
      if(this.resumedCount < 0) {
         throw new RuntimeException("resumed < 0");
      } else if(this.startedCount < 0) {
         throw new RuntimeException("started < 0");
      } else {
         int newState = this.computeState();
         if(this.state != newState) {
            this.state = newState;
            this.log("change, this.state=" + this.getStateName(newState));
            // The dispatch carries no payload, so listeners read the new value from the state
            // field.
            this.stateChanged.dispatch(null);
         }

      }
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }

   public String getStateName(int state) {
      String name;
      if(state == STATE_FOREGROUND) {
         name = "foreground";
      } else if(state == STATE_VISIBLE) {
         name = "visible";
      } else {
         if(state != STATE_BACKGROUND) {
            throw new IllegalStateException("Unexpected state=" + state);
         }

         name = "background";
      }

      return name;
   }

   @Override
   public void onActivityPaused(Activity activity) {
      this.log("paused, Activity=" + activity);
      // A pause with no recorded resume logs a warning with device details instead of
      // decrementing, which keeps the count at zero.
      if(this.resumedCount == 0) {
         Log2.warn("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
      } else {
         --this.resumedCount;
      }

      this.updateState();
   }

   @Override
   public void onActivityResumed(Activity activity) {
      this.log("resumed, Activity=" + activity);
      ++this.resumedCount;
      this.updateState();
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
      // The count changes before updateState so that the new state reflects this start; the log
      // line follows.
      ++this.startedCount;
      this.updateState();
      this.log("started, Activity=" + activity);
   }

   @Override
   public void onActivityStopped(Activity activity) {
      --this.startedCount;
      this.log("stopped, Activity=" + activity);
      // With no started activity, a positive resumed count is inconsistent. It is reported with
      // device details and reset to zero so that computeState does not throw in the updateState
      // call below.
      if(this.startedCount == 0 && this.resumedCount > 0) {
         String title = "stopped(), started=0, resumed>0";
         StringBuilder details = new StringBuilder();
         details.append("started=0 and resumed=");
         details.append(this.resumedCount);
         details.append(", model=");
         details.append(Build.MODEL);
         details.append(", manufacturer=");
         details.append(Build.MANUFACTURER);
         details.append(", A");
         details.append(Build.VERSION.RELEASE);
         Log2.report(title, details.toString());
         this.resumedCount = 0;
      }

      this.updateState();
   }
}
