package yo.lib.sound.americana;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.sound.SoundPlayer;

import yo.lib.sound.UniversalSoundContext;

/**
 * The ambient loop of the landscape (a country town of the plains). It plays from the start; the volume
 * follows the sun: 0.4f by day, 0.2f at night. The sound context pauses and frees the loop.
 */
public class AmericanaAmbientSoundController {
	private static final float DAY_VOLUME = 0.4f;
	private static final float NIGHT_VOLUME = 0.2f;

	private UniversalSoundContext mySoundContext;
	private LandscapeContext myLandscapeContext;
	private SoundPlayer myLoop;

	private EventListener<Event> onLandscapeContextChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LandscapeDelta delta = (LandscapeDelta) ((ValueEvent) event).getValue();
			if (delta.all || delta.weatherChanged || (delta.momentDelta != null && delta.momentDelta.astro)) {
				updateVolume();
			}
		}
	};

	public AmericanaAmbientSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
		myLandscapeContext = soundContext.landscapeContext;
		myLoop = SoundPlayer.create(soundContext.soundManager, "yolib/americana_ambient_loop_1");
		myLoop.setLooping(true);
		soundContext.add(myLoop);
		myLandscapeContext.onChange.add(onLandscapeContextChange);
		updateVolume();
		myLoop.setPlayRequested(true);
	}

	private void updateVolume() {
		double elevation = myLandscapeContext.momentModel.astroModel.sunMoonState.sunPosition.elevation;
		myLoop.setVolume(elevation > 0 ? DAY_VOLUME : NIGHT_VOLUME);
	}

	/**
	 * Stops listening; the loop itself is freed by the sound context.
	 */
	public void dispose() {
		myLandscapeContext.onChange.remove(onLandscapeContextChange);
		myLoop.setPlayRequested(false);
		myLoop = null;
		mySoundContext = null;
	}
}
