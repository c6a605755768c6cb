package yo.lib.sound.americana;

import yo.lib.sound.AmbientLoopSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * The ambient loop of the landscape (a country town of the plains). It plays from the start; the volume
 * follows the sun: 0.4f by day, 0.2f at night. The sound context pauses and frees the loop.
 */
public class AmericanaAmbientSoundController extends AmbientLoopSoundController {
	private static final float DAY_VOLUME = 0.4f;
	private static final float NIGHT_VOLUME = 0.2f;

	public AmericanaAmbientSoundController(UniversalSoundContext soundContext) {
		super(soundContext, "yolib/americana_ambient_loop_1", DAY_VOLUME, NIGHT_VOLUME);
	}
}
