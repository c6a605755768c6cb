package yo.lib.sound.station;

import yo.lib.sound.AmbientLoopSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * The ambient loop of the landscape (the hum of a railway station). It plays from the start; the volume
 * follows the sun: 0.4f by day, 0.25f at night. The sound context pauses and frees the loop.
 */
public class StationAmbientSoundController extends AmbientLoopSoundController {
	private static final float DAY_VOLUME = 0.4f;
	private static final float NIGHT_VOLUME = 0.25f;

	public StationAmbientSoundController(UniversalSoundContext soundContext) {
		super(soundContext, "yolib/station_ambient_loop_1", DAY_VOLUME, NIGHT_VOLUME);
	}
}
