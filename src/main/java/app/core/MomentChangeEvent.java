/*
 * Event of type "wigetMomentChange" that carries a tag and a Moment to its listeners.
 */
package app.core;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
   public String tag;
   public Moment moment;

   public MomentChangeEvent(String tag, Moment moment) {
      super("wigetMomentChange");
      this.tag = tag;
      this.moment = moment;
   }
}
