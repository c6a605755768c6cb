/*
 * Overlay whose content is shown only while the app is not paused. On stage add it subscribes to
 * the pause and resume signals. Each signal reads isPaused and posts the result to the app's
 * thread, where visibility changes only if the state differs. Stage removal unsubscribes, and
 * disposal clears the host reference.
 */
package app.landscape.undo;

import app.main.AppBase;
import core.AppContext;
import kotlin.Unit;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class TimeBarVisibilityController extends LandscapeOverlay {
	private AppBase host;

	private EventListener onPrimaryChanged = (EventListener<Event>) (Event b) -> {
		syncVisibility();
	};

	private EventListener onSecondaryChanged = (EventListener<Event>) (Event b) -> {
		syncVisibility();
	};

	/**
	 * Starts true. If the app is already paused at the first sync, the early return leaves the
	 * content's visibility untouched.
	 */
	private boolean hidden2 = true;

	public TimeBarVisibilityController(HudStage stage) {
		super(stage.getLandscapeRuntime().getLandscapeHost());
		host = stage.getApp();
	}

	private void syncVisibility() {
		boolean hidden = host.isPaused();
		// isPaused is read when the signal fires, and only the update is posted.
		host.getThreadController().post(() -> setHiddenFromState(hidden));
	}

	private void setHiddenState(boolean hidden) {
		if (hidden2 == hidden) return;

		hidden2 = hidden;
		applyHidden();
	}

	private void applyHidden() {
		getContent().setVisible(!hidden2);
	}


	private Unit clearHost() {
		host = null;
		return null;
	}

	private Unit attachListeners() {
		// After disposal has cleared host, a late attach does nothing.
		if (host == null) return null;
		host.onPauseSignal.add(onPrimaryChanged);
		host.onResumeSignal.add(onSecondaryChanged);
		syncVisibility();
		return null;
	}

	private Unit detachListeners() {
		host.onPauseSignal.removeListener(onPrimaryChanged);
		host.onResumeSignal.removeListener(onSecondaryChanged);
		return null;
	}

	private Unit setHiddenFromState(boolean hidden) {
		setHiddenState(hidden);
		return null;
	}

	@Override
	public void doDispose() {
		super.doDispose();
		AppContext.getInstance().getThreadController().post(() -> clearHost());
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		AppContext.getInstance().getThreadController().post(() -> attachListeners());
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		AppContext.getInstance().getThreadController().post(() -> detachListeners());
	}
}
