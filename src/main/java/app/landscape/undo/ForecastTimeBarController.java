/*
 * Lazily builds a TimeBar and keeps it in sync with the app. The bar has its own moment, which
 * mirrors the model's moment. Scrubbing the bar stops the moment controller and pushes the bar's
 * moment back into it. The landscape light index, the trial day limit and the debug options are
 * pushed into the bar at creation and again whenever each source changes. Trial and option changes
 * are posted to the thread controller before the bar is updated, and release removes the
 * subscriptions that creation added.
 */
package app.landscape.undo;

import app.config.AppRegistry;
import app.config.TrialState;
import app.landscape4.LandscapeDelta;
import app.main.AppBase;
import app.settings2.DebugSettings;
import app.ui.StageController;
import app.config2.Log2;
import app.model.RenderState;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.time.Moment;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

public class ForecastTimeBarController {

	private AppBase host;
	private TimeBar timeBar;

	public ForecastTimeBarController(AppBase host) {
		this.host = host;
	}

	private EventListener dayCountListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The lambda returns null because post takes a value-returning function.
			host.getThreadController().post(() -> {
				updateDayCount();
				return null;
			});
		}
	};

	private EventListener settingsListener = new EventListener() {
		@Override
		public void onEvent(Object o) {
			host.getThreadController().post(() -> {
				updateTomorrowVisibility();
				return null;
			});
		}
	};

	private EventListener lightListener = (EventListener<Event>) (b)->{
		onLightChanged(b);
	};

	private EventListener momentListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			// The scrub listener is detached while the model moment is copied in, so the copy is
			// not treated as a user scrub and sent back to the controller.
			timeBar.getMoment().onChange.remove(scrubListener);
			RenderState model = host.getModel();
			timeBar.getMoment().assign(model.getMomentModel().moment);
			timeBar.getMoment().onChange.add(scrubListener);
		}
		
	};

	private EventListener scrubListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			AppBase app = host;
			// The controller is stopped before the scrubbed moment is handed to it.
			app.getMomentController().stop();

			Moment moment = timeBar.getMoment();
			app.getMomentController().setMoment(moment);
		}
		
	};

	private TimeBar createTimeBar() {
		RenderState model = host.getModel();

		StageController glHost = host.getGlHost();
		timeBar = new TimeBar(model.getLocation(), model.getMomentModel());

		glHost.screen.getLandscapeContext().onChange.add(lightListener);
		model.getMomentModel().moment.onChange.add(momentListener);
		// The initial copy is made before scrubListener is attached, for the same reason as in
		// momentListener.
		timeBar.getMoment().assign(model.getMomentModel().moment);
		timeBar.getMoment().onChange.add(scrubListener);

		updateLight();
		updateDayCount();
		AppRegistry.INSTANCE.getTrialState().changes.add(dayCountListener);
		updateTomorrowVisibility();
		Options.getRead().onChange.add(settingsListener);

		return timeBar;
	}

	private void onLightChanged(Event b) {
		LandscapeDelta delta = (LandscapeDelta)((ValueEvent)b).getValue();
		// Only deltas marked as a full change or a light change refresh the bar.
		if (delta.all || delta.lightChanged) {
			updateLight();
		}
	}

	private void updateDayCount() {
		TrialState trialState = AppRegistry.INSTANCE.getTrialState();
		// An unlocked trial passes its day count; otherwise -1. For example, an unlocked trial
		// with 7 days gives 7.
		int value = trialState.isUnlocked() ? trialState.getTrialDays() : -1;
		timeBar.setLimitedDayCount(value);
	}

	private void updateTomorrowVisibility() {
		timeBar.setTomrrowVisible(DebugSettings.isTomorrowVisible());
		timeBar.setMinimalHoursToFillScreen(DebugSettings.getMinimalHoursToFillScreen());
	}

	private void updateLight() {
		StageController glHost = host.getGlHost();
		if (glHost == null) {
			Log2.error("ForecastTimeBarView.updateBarLight(), view is null");
		}
		int light = glHost.screen.getLandscapeContext().getLightingIndex();
		timeBar.setLight(light);
	}

	public void release() {
		// The trial listener is removed in every case. The others exist only if the bar was
		// created, since createTimeBar adds them.
		AppRegistry.INSTANCE.getTrialState().changes.remove(dayCountListener);
		TimeBar timeBar = this.timeBar;
		if (timeBar != null) {
			timeBar.getMoment().onChange.remove(scrubListener);
			host.getModel().getMomentModel().moment.onChange.remove(momentListener);
			host.getGlHost().screen.getLandscapeContext().onChange.remove(lightListener);
			Options.getRead().onChange.removeListener(settingsListener);
		}
	}

	public TimeBar getTimeBarOrNull() {
		return timeBar;
	}

	/**
	 * The first call creates the bar and all its subscriptions; later calls return the same
	 * instance.
	 */
	public TimeBar getTimeBar() {
		if (timeBar == null) {
			timeBar = createTimeBar();
		}
		return timeBar;
	}
}
