/*
 * Keeps a rolling one-hour log of Category change events. subscribe attaches the listener to the
 * Category singleton. Events whose message carries the "&background&" marker are ignored entirely.
 * For any other event, the entry is recorded with its arrival time, message and tag, but only when
 * the host's schedule reports that downloads can be scheduled and the settings store does not
 * forbid background downloads. After that step, entries older than an hour are pruned.
 */
package app.core;

import app.alarms.DeviceUtils;
import app.remoteconfig.RemoteConfigController;
import app.state.Category;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class ActivityLog {
   private EventListener listener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         Category.ChangeEvent e = (Category.ChangeEvent) event;
         boolean canSchedule = HostController.getInstance().getSchedule().canScheduleDownloads();
         String message = e.getMessage();
         // A null message also passes this check, so it is handled like an unmarked one.
         if(message == null || !message.contains("&background&")) {
            RemoteConfigController settingsStore = HostController.getInstance().getSettingsStore();
            Date now = new Date();
            // Only recording is gated here; the pruning below runs for every unmarked event.
            if(canSchedule && !settingsStore.isBackgroundDownloadForbidden()) {
               ActivityLog.LogEntry entry = new ActivityLog.LogEntry(now, message);
               entry.tag = e.getTag();
               ActivityLog.this.entries.add(entry);
            }

            int size = ActivityLog.this.entries.size();
            for(int i = 0; i < size; ++i) {
               long time = ActivityLog.this.entries.get(i).time.getTime();
               boolean expired = false;
               // 3600000 ms is one hour, measured against this event's time; e.g. an entry stamped
               // 10:00 expires once an event arrives after 11:00.
               if(time + (long)3600000 < now.getTime()) {
                  expired = true;
               } else {
                  expired = false;
               }

               if(expired) {
                  // Entries are appended with the current time, so the oldest sit at the front;
                  // removing index 0 and stepping i and size back re-examines the new first entry.
                  ActivityLog.this.entries.remove(0);
                  --i;
                  --size;
               }
            }

            if(ActivityLog.this.entries.size() >= 4 && DeviceUtils.atLeastLollipop) {
               int count = ActivityLog.this.entries.size();
               String text = "";

               for(int index = 0; index < count; ++index) {
                  ActivityLog.LogEntry s = ActivityLog.this.entries.get(index);
                  Date time1 = s.time;
                  int hours = time1.getHours();
                  time1 = s.time;
                  int minutes = time1.getMinutes();
                  time1 = s.time;
                  String timeStr = hours + ":" + minutes + ":" + time1.getSeconds();
                  text = text + s.message + ", " + "time=" + timeStr;
                  if(s.tag != null) {
                     text = text + ", " + "tag=" + s.tag;
                  }

                  text = text + "\n";
               }


            }
         }

      }
   };
   /**
    * Appended in arrival order, so the entries are kept oldest first.
    */
   private ArrayList<LogEntry> entries = new ArrayList<>();

   /**
    * No entry is recorded until this runs, because the listener receives nothing before then.
    */
   public void subscribe() {
      Category.getInstance().addListener(this.listener);
   }

   /**
    * One recorded event: its arrival time and message, plus the tag, which the listener copies
    * from the event after construction.
    */
   private static class LogEntry {
      public String tag;
      public Date time;
      public String message;

      public LogEntry(Date time, String message) {
         this.time = time;
         this.message = message;
      }
   }
}
