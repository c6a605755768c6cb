/*
 * Lazily builds one forecast panel and keeps its moment and the app model's moment in step in both
 * directions. A model change is copied into the panel. A change made in the panel stops the moment
 * controller and is copied back into the model. The suppressMomentSync flag stops the copy into
 * the panel from echoing back as a user change. Trial state changes queue a new day limit on the
 * GL thread. dispose removes every listener that createPanel added and drops the panel, so a later
 * getPanel builds a fresh one.
 */
package app.landscape.undo;

import app.main.AppBase;

import app.config.AppRegistry;
import app.config.TrialState;

import app.model.RenderState;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.forecastPanel.ForecastPanel;

import kotlin.Unit;

public class ForecastPanelHolder {
    private ForecastPanel forecastPanel;
    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Raised so that the assign below, which fires the panel moment's onChange, reaches
            // momentSyncListener as a no-op instead of stopping the moment controller and writing
            // the same value back.
            suppressMomentSync = true;
            Moment moment = app.getModel().getMomentModel().moment;
            forecastPanel.getMoment().assign(moment);
            suppressMomentSync = false;
        }
    };
    private EventListener momentSyncListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (suppressMomentSync) {
                return;
            }
            // Only changes that start in the panel get here, so they halt the moment controller
            // before the model takes the panel's moment.
            app.getMomentController().stop();
            app.getModel().getMomentModel().moment.assign(forecastPanel.getMoment());
        }
    };

    private EventListener dayCountListener = new EventListener<Event>() {
        private Unit runUpdateDayCount() {
            updateDayCount();
            return null;
        }


        @Override
        public void onEvent(Event event) {
            // No update while the app is disposing; the panel may already be gone.
            if (app.isDisposing()) {
                //App is disposing.
                return;
            }
            if (app.getGlThreadController() == null) {
                throw new RuntimeException("App.glThreadController is null");
            }
            EventListener self = this;
            // The day count update runs later on the GL thread controller, not on the thread that
            // fired the trial change.
            app.getGlThreadController().queue(() -> runUpdateDayCount());
        }
    };
    /**
     * Starts true so momentSyncListener ignores events until createPanel has made its first copy;
     * createPanel clears it at the end of wiring.
     */
    private boolean suppressMomentSync = true;
    private AppBase app;

    public ForecastPanelHolder(AppBase app) {
        this.app = app;
    }

    private ForecastPanel createPanel() {
        float uiScale = app.getGlHost().getStage().getUiManager().scale;
        RenderState renderState = app.getModel();
        renderState.getMomentModel().moment.onChange.add(momentListener);
        forecastPanel = new ForecastPanel(renderState.getForecastModel());
        forecastPanel.setAutoSwipeToSelection(true);
        forecastPanel.getMoment().onChange.add(momentSyncListener);
        // The flag is still true here, so this first copy does not stop the moment controller.
        forecastPanel.getMoment().assign(renderState.getMomentModel().moment);
        // Scaled margin, for example 20 at scale 1.5 gives 30.
        forecastPanel.sideMargin = (int) (20 * uiScale);
        suppressMomentSync = false;
        // The limit is set once now, then again on each trial state change.
        updateDayCount();
        AppRegistry.INSTANCE.getTrialState().changes.add(dayCountListener);
        return forecastPanel;
    }

    private void updateDayCount() {
        TrialState trialState = AppRegistry.INSTANCE.getTrialState();
        int dayCount = -1;
        // dayCount stays -1 unless the trial state is unlocked, in which case it takes the trial
        // day count.
        if (trialState.isUnlocked()) dayCount = trialState.getTrialDays();
        forecastPanel.setLimitedDayCount(dayCount);
    }

    /**
     * Does nothing if the panel was never created; listeners come off before the panel is
     * disposed.
     */
    public void dispose() {
        if (forecastPanel == null) {
            return;
        }
        AppRegistry.INSTANCE.getTrialState().changes.remove(dayCountListener);
        app.getModel().getMomentModel().moment.onChange.remove(momentListener);
        forecastPanel.getMoment().onChange.remove(momentSyncListener);
        forecastPanel.dispose();
        forecastPanel = null;
    }

    /**
     * Returns null when the panel does not exist yet, without creating it.
     */
    public ForecastPanel getPanelIfCreated() {
        return forecastPanel;
    }

    public ForecastPanel getPanel() {
        if (forecastPanel == null) {
            forecastPanel = createPanel();
        }
        return forecastPanel;
    }
}
