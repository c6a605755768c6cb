/*
 * Brings the horse to a standstill and marks it idle. It first ends any walk, and turns the head
 * to headDirection when that is set and differs. With delay -1, the horse stays idle until other
 * code finishes the script. Otherwise a one-shot timer clears the idle flag and finishes the
 * script, and the timer follows the script's play state.
 */
package yo.lib.gl.animals.horse.script;

import app.datetime.PeriodicTimer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.script.Category;

import yo.lib.gl.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {
	
	private EventListener tickIdle = new EventListener<Event> () {
		public void onEvent (Event event) {
			getHorse().setIdle(false);
			finish();
		}
	};
	private PeriodicTimer myTimer;
	
	private FinishCallback onSubScriptFinish = (finished) -> startIdle();

	public long delay;
	/**
	 * A value of 0 leaves the head as it is. A value of 4 lowers the head, and any other non-zero
	 * value raises it.
	 */
	public int headDirection;

	public HorseStandIdleScript(Horse horse) {
		super(horse);
		delay = -1;
		headDirection = 0;
	}

	private void startIdle() {
		getHorse().setIdle(true);
		if(delay != -1) {
			myTimer = new PeriodicTimer(delay, 1);
			myTimer.events.addListener(tickIdle);
			validateTimer();
		}
	}

	private void validateTimer () {
		if(myTimer == null) {
			return;
		}
		myTimer.setPlay(isPlay());

	}
	@Override
	protected void doFinish () {
		if(myTimer != null) {
			myTimer.dispose();
			myTimer.events.removeListener(tickIdle);
			myTimer = null;
		}
	}

	@Override
	protected void doPlay (boolean isPlay) {
		validateTimer();
	}

	@Override
	protected void doStart () {
		Category category = new Category();
		Horse horse = getHorse();
		if(horse.firstLeg != 0) {
			category.add(new HorseStopScript(horse));
		}
		if(headDirection != 0 && horse.headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(horse);
			headScript.direction = headDirection;
			category.add(headScript);
		}
		if(category.size() != 0) {
			runSubScript(category, onSubScriptFinish);
		}
		else {
			startIdle();
		}
	}
}
