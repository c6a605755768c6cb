/*
 * Base class for ambient controllers: it keeps the shared context and a SoundManager registered
 * with that context, so the context's setPlay and dispose reach the SoundManager.
 */
package yo.lib.sound;

import sound.SoundManager;

public class MultiSoundController {

	protected UniversalSoundContext mySoundContext;
	protected SoundManager myPool;

	public MultiSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myPool = new SoundManager(context.soundManager);
		context.add(myPool);
	}

}
