package yo.lib.sound.town;

import yo.lib.sound.AmbientLoopSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * The ambient loop of the landscape (street noise of a town, louder by day). It plays from the start; the volume
 * follows the sun: 0.5f by day, 0.2f at night. The sound context pauses and frees the loop.
 */
public class TownAmbientSoundController extends AmbientLoopSoundController {
	private static final float DAY_VOLUME = 0.5f;
	private static final float NIGHT_VOLUME = 0.2f;

	public TownAmbientSoundController(UniversalSoundContext soundContext) {
		super(soundContext, "yolib/town_ambient_loop_1", DAY_VOLUME, NIGHT_VOLUME);
	}
}
