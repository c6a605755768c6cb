/*
 * Plays one looping airport ambient sound through its own sound context. The constructor builds
 * the context with a timer queue and registers the looping player. start subscribes to landscape
 * context changes and applies the volume at once, and that volume is applied again on full,
 * weather or astro changes. setPlaying forwards the play state, and dispose releases the context
 * and unsubscribes.
 */
package airport;

import app.assets.AssetManager2;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.moment.DeltaFlags;
import app.datetime.SoundTimerQueue;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.sound.SoundPlayer;

import yo.lib.sound.UniversalSoundContext;

public class AmbientSoundController {
   private EventListener<Event> listener;
   private UniversalSoundContext soundContext;
   private LandscapeContext landscapeContext;
   private SoundPlayer loopSound;

   public AmbientSoundController(LandscapeContext c) {
      // Kept in a field so dispose can remove the same listener instance it added.
      this.listener = (event) -> this.onContextChange(event);
      AssetManager2 assets = c.soundManager;
      this.soundContext = new UniversalSoundContext(assets, c);
      this.soundContext.timerQueue = new SoundTimerQueue();
      this.landscapeContext = c;
      SoundPlayer loopSound = SoundPlayer.create(assets, "yolib/airport_ambient_loop_1");
      loopSound.setLooping(true);
      this.loopSound = loopSound;
      this.soundContext.add(this.loopSound);
   }

   private final void onContextChange(Event event) {
      LandscapeDelta delta = (LandscapeDelta)((DeltaEvent) event).delta;
      // A full, weather or astro moment change each lead to the same volume reapply.
      if (delta.all || delta.weatherChanged) {
         this.applyLoopVolume();
      } else if (delta.momentDelta != null && delta.momentDelta.astro) {
         this.applyLoopVolume();
      }
   }

   private final void applyLoopVolume() {
      float volume = 1.6F;
      SoundPlayer player = this.loopSound;
      // The constant 1.0F is not NaN, so play is requested every time and volume is set to 1.6.
      boolean playRequested = !Float.isNaN(1.0F);
      player.setPlayRequested(playRequested);
      if (playRequested) {
         player.setVolume(volume);
      }

      // Runs any pending sound timers after the player state changes.
      this.soundContext.timerQueue.process();
   }

   public void dispose() {
      this.soundContext.dispose();
      this.soundContext = null;
      // soundContext is now null, so a later start does nothing.
      this.landscapeContext.onChange.remove(this.listener);
   }

   public void setPlaying(boolean value) {
      this.soundContext.setPlay(value);
   }

   public void start() {
      if (this.soundContext != null) {
         this.landscapeContext.onChange.add(this.listener);
         this.applyLoopVolume();
      }
   }
}
