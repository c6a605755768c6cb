/*
 * Decides whether downloads may be scheduled, based on the visibility state held by the host's
 * ActivityStateTracker. subscribe forwards each tracker state change as a payload-free dispatch on
 * events, so listeners learn when the answer of canScheduleDownloads may have changed.
 */
package app.core;

import app.remoteconfig.RemoteConfigController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.event.Signal;

public class DownloadScheduler {
   private EventListener stateListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         DownloadScheduler.this.events.dispatch(null);
      }
   };
   private EventListener eventListener = (EventListener<Event>) event -> onDummyEvent(event);
   public Signal events = new Signal<>();

   private static void onDummyEvent(Event event) {
   }

   public boolean canScheduleDownloads() {
      RemoteConfigController settings = HostController.getInstance().getSettingsStore();
      boolean inBackground = this.isBackgroundState();
      boolean result;
      // Scheduling requires the background state. Even in the background it is refused while the
      // host shows a notification, unless the remote flag
      // schedule_downloads_when_foreground_service_2 is set. Outside the background the result is
      // false.
      if (inBackground && HostController.getInstance().isNotificationShown() && !settings.getFlag("schedule_downloads_when_foreground_service_2")) {
         result = false;
      } else {
         result = inBackground;
      }

      return result;
   }

   public boolean isBackgroundState() {
      ActivityStateTracker tracker = HostController.getInstance().getActivityCallbacks();
      int state = tracker.state;
      // Only the background state counts; visible and foreground both give false.
      return state == ActivityStateTracker.STATE_BACKGROUND;
   }

   /**
    * Downloads now run as scheduled background work (no activity of the app is visible); workers
    * mark their requests with it.
    */
   public boolean isEnabled() {
      return isBackgroundState();
   }

   public boolean isCurrent() {
      return isEnabled();
   }

   /**
    * Both registrations go through HostController.getInstance(); the state-change one is what
    * feeds events.
    */
   public void subscribe() {
      HostController host = HostController.getInstance();
      ActivityStateTracker tracker = host.getActivityCallbacks();
      tracker.stateChanged.add(stateListener);
      host = HostController.getInstance();
      Signal tasks = host.deferredTasks;
      EventListener listener = this.eventListener;
      tasks.add(listener);
   }
}
