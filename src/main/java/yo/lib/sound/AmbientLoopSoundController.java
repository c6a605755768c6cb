package yo.lib.sound;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.moment.DeltaFlags;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.sound.SoundPlayer;

/**
 * The ambient loop of a landscape. It plays from the start; the volume follows the sun: the day
 * volume while the sun is above the horizon, the night volume otherwise. The sound context pauses
 * and frees the loop. The town, station and americana soundscapes differ only in the file and the
 * two volumes.
 */
public class AmbientLoopSoundController {
	private final float myDayVolume;
	private final float myNightVolume;

	private UniversalSoundContext mySoundContext;
	private LandscapeContext myLandscapeContext;
	private SoundPlayer myLoop;

	private final EventListener<DeltaEvent> onLandscapeContextChange = new EventListener<DeltaEvent>() {
		@Override
		public void onEvent(DeltaEvent event) {
			LandscapeDelta delta = (LandscapeDelta) event.delta;
			DeltaFlags momentDelta = delta.momentDelta;
			if (delta.all || delta.weatherChanged || (momentDelta != null && momentDelta.astro)) {
				updateVolume();
			}
		}
	};

	public AmbientLoopSoundController(UniversalSoundContext soundContext, String path, float dayVolume, float nightVolume) {
		myDayVolume = dayVolume;
		myNightVolume = nightVolume;
		mySoundContext = soundContext;
		myLandscapeContext = soundContext.landscapeContext;
		myLoop = SoundPlayer.create(soundContext.soundManager, path);
		myLoop.setLooping(true);
		soundContext.add(myLoop);
		myLandscapeContext.onChange.add(onLandscapeContextChange);
		updateVolume();
		myLoop.setPlayRequested(true);
	}

	private void updateVolume() {
		double elevation = myLandscapeContext.getMomentModel().getAstro().getSunState().position.elevation;
		myLoop.setVolume(elevation > 0 ? myDayVolume : myNightVolume);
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
