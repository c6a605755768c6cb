package yo.lib.gl.animals.horse.script;

import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

/**
 * Told when a (sub-)script ends, with whether it ran to its end or was cancelled.
 */
@FunctionalInterface
public interface FinishCallback extends EventListener<Script> {

	void onFinish(Finished finished);

	@Override
	default void onEvent(Script script) {
		onFinish(new Finished(script));
	}

	final class Finished {
		public final Script script;

		public Finished(Script script) {
			this.script = script;
		}

		/**
		 * True when the script ended by itself, not by cancel().
		 */
		public boolean isComplete() {
			return script.isFinished && !script.isCancelled;
		}
	}
}
