/*
 * Guide wrapping TimeSwipeTutorialController. After a 5000 ms timer tick, or immediately when
 * startImmediately is set, it starts the controller on the model's thread and listens to its
 * onFinish. When the controller reports completion, the tutorial flag is saved in options on the
 * main thread. An options listener then completes the guide once that flag is set. Only one
 * instance may exist at a time: the constructor throws while another is undestroyed, and a second
 * onDestroy throws.
 */
package app.guide;

import app.datetime.PeriodicTimer;

import app.config2.Log2;
import core.AppContext;

import app.settings2.GeneralOptions;

import app.config2.Analytics;
import app.util.ThrowableUtils;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.model.repository.Options;

public class TimeSwipeTutorialGuide extends Guide {
    private boolean started;
    private PeriodicTimer timer;
    private Exception disposeTrace;
    private EventListener onOptionsChanged;
    private final EventListener onTimerFinished = (EventListener<Event>) (e) -> onHideEvent(e);
    private EventListener onSwipeFinished = (EventListener<Event>) (e) -> onModeEvent(e);
    private static TimeSwipeTutorialGuide instance;
    public boolean startImmediately = false;

    public TimeSwipeTutorialGuide(GuideController host) {
        super(host);
        onOptionsChanged= (EventListener<Event>) (e) -> onShowEvent(e);
        // The tick of this 5000 ms timer starts the tutorial.
        timer = new PeriodicTimer(5000, 1);
        timer.onTick.add(onTimerFinished);
        // Throws while an earlier instance has not been destroyed.
        if (instance != null) {
            throw new IllegalStateException("ourInstance is not null, log...\n" + Log2.DETAILS);
        }
        instance = this;
    }

    private void onModeEvent(Event e) {
      TimeSwipeTutorialController controller = getModel().getPromoController().getRadarSession();
        Log2.info("onTimeSwipeTutorialFinish(), complete=" + controller.isComplete());
        // onFinish also fires on a plain stop; only a finished tutorial is saved.
        if (!controller.isComplete()) return;
	        AppContext.getInstance().getMainThread().submit(() -> markTutorialComplete());
    }

    private Unit startSwipeTutorial() {
      if (isCompleted()) return null;
      TimeSwipeTutorialController controller = getModel().getPromoController().getRadarSession();
      controller.onFinish.add(onSwipeFinished);
      controller.start();
      return null;
    }

    private Unit removeSwipeFinishListener() {
      TimeSwipeTutorialController controller = getModel().getPromoController().getRadarSession();
      controller.onFinish.remove(onSwipeFinished);
      return null;
    }

    private static Unit markTutorialComplete() {
      GeneralOptions.setTutorialComplete(true);
      // Writes the flag and applies the options, which triggers onOptionsChanged.
      Options.getWrite().apply();
	    return null;
    }

    private void startTutorial() {
      started = true;
      // The tutorial draws from this task's atlas, so it fails at once without it.
      if (guideController.getFragment().getApp().tutorialTask == null) throw new RuntimeException("myApp.tutorialAtlasTask is null");
      getModel().getThreadController().submit(() -> startSwipeTutorial());
    }

    private void onShowEvent(Event event) {
    if (GeneralOptions.isTutorialComplete()) {
      // Completes only while the guide is active.
      if (active) complete();
    }
  }

  private void onHideEvent(Event event) {
    startTutorial();
  }

  @Override
  protected void onDestroy() {
    instance = null;
    // A second destroy throws with the stack trace recorded by the first one.
    if (disposeTrace != null) throw new RuntimeException("second dispose\nlastDisposeException...\n" + ThrowableUtils.getStackTraceString(disposeTrace));
    timer.stop();
    timer.onTick.remove(onTimerFinished);
    timer = null;
    // The listener is removed through the same thread controller that added it.
    if (started) getModel().getThreadController().submit(() -> removeSwipeFinishListener());
    disposeTrace = new Exception();
  }

  @Override
  protected void onDismiss() {
	  Analytics.logEvent("tutorial_complete", null);
    Options.getRead().onChange.removeListener(onOptionsChanged);
    timer.stop();
  }

  @Override
  protected void onPaused() {
    timer.stop();
  }

  @Override
  protected void onResumed() {
    // Once started, resuming does not re-arm the delay.
    if (started) return;
    // Reset before start so a resumed guide waits the full delay again.
    timer.reset();
    timer.start();
  }

  @Override
  protected void onStart() {
    Analytics.logEvent("tutorial_begin", null);
    Options.getRead().onChange.add(onOptionsChanged);
    if (startImmediately) {
      startTutorial();
      return;
    }
    // If the guide is already paused, the delay is left to the hide handler.
    if (paused) return;
    // started is still false here, so onResumed arms the timer later if the guide is paused now.
    timer.start();
    }
}
