/*
 * Runs an on-screen tutorial for swiping through time. A finger and an arrow from the tutorial
 * atlas animate over the swipe area under a hint label. After two swipes of at least two hours
 * each, the finger points at the LIVE button until the moment is live again; then a closing
 * message shows and the hint fades. The state field drives updateHint, updateLayout and
 * updateTutorial, and a 16 ms PeriodicTimer drives the animation. start registers the layout,
 * swipe, moment and locale listeners; stopTutorial removes them and dispatches onFinish.
 */
package app.guide;

import app.main.AppBase;

import app.ui.StageController;

import app.landscape.undo.HudStage;

import app.datetime.PeriodicTimer;

import app.i18n.Localization;

import app.device.DeviceInfo;

import app.config2.Log2;

import rs.lib.mp.event.Signal;

import app.host2.WidgetHost;

import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.time.Moment;

import yo.lib.gl.stage.LandscapeHostTouchController;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TimeSwipeTutorialController {
  /**
   * The state moves NONE, FIRST_SWIPE, SECOND_SWIPE, LIVE, DONE; stopTutorial resets it to NONE.
   */
  private static int STATE_NONE = 0;
  private static int STATE_FIRST_SWIPE = 1;
  private static int STATE_SECOND_SWIPE = 2;
  private static int STATE_LIVE = 3;
  private static int STATE_DONE = 4;
  private AppBase host;
  private boolean started;
  /**
   * Set from the moment's GMT when a swipe starts; it is zero until the first swipe start, so
   * earlier swipe ends are ignored.
   */
  private long lastLiveTime;
  private TextureQuad finger;
  private TextureQuad arrow;
  private SkinButton hint;
  /**
   * Base tutorial scale from TutorialScale; it is multiplied by the UI scale for the finger and
   * the arrow.
   */
  private float scale;
  private PeriodicTimer timer;
  /**
   * Origin of the finger's 4-second animation cycle.
   */
  private long startTime;
  private EventListener liveTimeListener = new EventListener<Event>() {
    public void onEvent(Event e) {
      // Completes only during the LIVE step and once the moment is live; all other moment changes
      // are ignored.
      if (TimeSwipeTutorialController.this.state != STATE_LIVE || !TimeSwipeTutorialController.this.host.getModel().getMomentModel().moment.isLive()) return;
      TimeSwipeTutorialController.this.completeTutorial();
    }
  };
  private EventListener languageListener = new EventListener<Event>() {
    private void refresh() {
      TimeSwipeTutorialController.this.updateHint();
      TimeSwipeTutorialController.this.updateLayout();
    }

    public void onEvent(Event e) {
      // The refresh is posted to the host's thread controller, not run inside the locale event.
      TimeSwipeTutorialController.this.host.getThreadController().post(() -> refresh());
    }
  };
  private EventListener swipeStartListener = new EventListener<Event>() {
    public void onEvent(Event e) {
      // The finger hides while the user swipes and reappears at swipe end.
      TimeSwipeTutorialController.this.finger.setVisible(false);
      Moment moment = TimeSwipeTutorialController.this.host.getModel().getMomentModel().moment;
      TimeSwipeTutorialController.this.lastLiveTime = moment.getGmt();
    }
  };
  private EventListener swipeEndListener = new EventListener<Event>() {
    public void onEvent(Event e) {
      if (TimeSwipeTutorialController.this.lastLiveTime == 0) {
        return;
      }
      TimeSwipeTutorialController.this.finger.setVisible(true);
      Moment moment = TimeSwipeTutorialController.this.host.getModel().getMomentModel().moment;
      // whole hours swiped since the swipe started
      float dt = (moment.getGmtMs() - TimeSwipeTutorialController.this.lastLiveTime) / 3600000;
      if (dt < 2) {
        return;
      }
      // The first qualifying swipe switches the hint to the second-swipe text.
      if (TimeSwipeTutorialController.this.swipeCount == 0) {
        TimeSwipeTutorialController.this.state = STATE_SECOND_SWIPE;
        TimeSwipeTutorialController.this.updateHint();
        TimeSwipeTutorialController.this.updateLayout();
      }
      TimeSwipeTutorialController.this.swipeCount++;
      // After the second qualifying swipe, a non-live moment leads to the LIVE step. If the moment
      // is already live, there is nothing to return to, so the tutorial stops.
      if (TimeSwipeTutorialController.this.swipeCount >= 2) {
        if (!moment.isLive()) {
          TimeSwipeTutorialController.this.removeSwipeListeners();
          TimeSwipeTutorialController.this.showLiveStep();
        }
        else {
          Log2.error("TutorialTimeSwipeController, live step missing");
          TimeSwipeTutorialController.this.stopTutorial();
        }
      }
    }
  };
  /**
   * Listeners are held in fields so the same instances can be removed in stopTutorial.
   */
  private EventListener afterLayoutListener = (EventListener<Event>) (e) -> onLayoutChanged(e);
  private EventListener timerListener = (EventListener<Event>) (e) -> onTimerTick(e);
  private EventListener stopListener = (EventListener<Event>) (e) -> onTutorialCancel(e);
  public Signal<Object> onFinish = new Signal<Object>();
  /**
   * With reducedMotion set, no timer runs, arrow alpha stays 1, the finger is fixed at 0.7 of its
   * cycle, and the hint drops its 5 dp gap.
   */
  public boolean reducedMotion = false;
  private int state = STATE_NONE;
  /**
   * Counts only swipes of at least two hours.
   */
  private int swipeCount = 0;
  /**
   * Set only by completeTutorial; a plain stop leaves it false.
   */
  private boolean finished = false;

  public TimeSwipeTutorialController(AppBase host) {
    this.host = host;
  }

  private void onTutorialCancel(Event e) {
	  this.stopTutorial();
  }

  private void onTimerTick(Event e) {
	  this.updateTutorial();
  }

  /**
   * Places the finger (LIVE step), the hint and the arrow for the current state. It runs after
   * every HUD layout, on locale changes and on each state change.
   */
  private void updateLayout() {
	  StageController stageController = this.host.getGlHost();
    HudStage hud = stageController.screen;
    Stage stage = stageController.getStage();
    float scale = stage.getUiManager().scale;
    UiControl control = null;
    boolean isPortrait = stage.getWidth() < stage.getHeight();
    int y = 0;
    int x = 0;
    if (this.state == STATE_LIVE) {
      control = hud.getLiveButtonController().getContainer();
      float f = 5 * scale;
      // The finger shows only when the live button container exists.
      this.finger.setVisible(control != null);
      if (this.finger.isVisible()) {
        control.validate();
        // Anchors a point 35 dp right of the control's left edge at its bottom, then maps it
        // through global space into the finger's parent.
        Matrix2 point = new Matrix2(control.getX() + 35 * scale, control.getY() + control.getHeight());
        control.parent.localToGlobal(point, point);
        Matrix2 local = this.finger.parent.globalToLocal(point);
        this.finger.setX(local.x);
        this.finger.setY(local.y + f);
      }
    }
    this.hint.apply();
    // Caps the text width at the stage width minus 10 dp, and at most 300 dp; for example, width
    // 400 and scale 2 give min(380, 600) = 380.
    this.hint.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * scale, 300 * scale));
    this.hint.invalidate();
    // Applied again after invalidate so the width used for centring below reflects the new cap.
    this.hint.apply();
    if (this.state == STATE_FIRST_SWIPE || this.state == STATE_SECOND_SWIPE) {
        x = (int)(stage.getWidth()/2 - (float)this.hint.getWidth()/2);
        control = hud.getSwipeView();
        float swipeControllerOffset = hud.getSwipeView().getSwipeController().getOffset();
        y = (int)control.getHeight();
        // On landscape tablets the hint sits 25 dp below the time bar instead of below the swipe
        // view.
        if (DeviceInfo.isTablet && !isPortrait) {
          TimeBar timebar = hud.getTimeBarController().getTimeBar();
          y = (int) (timebar.getY() + timebar.getHeight()) + (int)(25 * scale);
        }
        y += swipeControllerOffset;
        float dy = 5 * scale;
        y += dy;
        if (this.reducedMotion) y-= dy;
    }
    else if (this.state == STATE_LIVE) {
        x = (int)(this.finger.getX() - this.finger.getPivotX() * this.finger.getScale());
        y = (int)(this.finger.getY() + this.finger.getHeight() + 5 * scale);
        // In landscape the hint sits right of the finger at its top; in portrait it sits below it.
        if (!isPortrait) {
          x = (int)(this.finger.getX() - this.finger.getPivotX() * this.finger.getScale() + this.finger.getWidth());
          y = (int)this.finger.getY();
        }
    }
    // In DONE the hint keeps its last position while it fades.
    if (this.state != STATE_DONE) {
      this.hint.setX(x);
      this.hint.setY(y);
    }
    float dy = 5 * scale;
    int arrowY = (int)(y + (this.hint.getHeight() + dy));
    // The arrow exists only in the swipe steps; it is placed 5 dp below the hint and centred.
    if ((this.state == STATE_FIRST_SWIPE) || (this.state == STATE_SECOND_SWIPE)) {
      this.arrow.setY(arrowY);
      this.arrow.setX(stage.getWidth() / 2.0f);
      // Draws a frame right away so the finger follows the new arrow position without waiting for
      // a tick.
      this.updateTutorial();
    }
  }

  /**
   * Timer tick. In DONE it stops the timer and tears everything down; outside the swipe steps it
   * does nothing.
   */
  private void updateTutorial() {
    if (state == STATE_DONE) {
      timer.stop();
      stopTutorial();
      return;
    }
    if (state != STATE_FIRST_SWIPE && state != STATE_SECOND_SWIPE) {
      return;
    }
    this.animateArrow();
  }

  private void animateArrow() {
	  Stage stage = this.host.getGlHost().getStage();
    WidgetHost uiManager = stage.getUiManager();
    int w = stage.getWidth();
    float scale = uiManager.scale;
    // Triangle wave over each second: 0 at 500 ms and 1 at the edges. For example, 250 ms gives
    // 0.5, so alpha is 0.75.
    float value01 = Math.abs((float)(System.currentTimeMillis() % 1000)/1000 - 0.5f) * 2;
    float alpha = value01 * 0.5f + 0.5f;
    if (reducedMotion) alpha = 1;
    arrow.setAlpha(alpha);
    long t = System.currentTimeMillis() - startTime;
    if (finger.isVisible()) {
      // Phases of the 4 s cycle: at 0 to 0.05 the finger is pressed at 1.3; at 0.05 to 0.1 it
      // shrinks to 1; at 0.1 to 0.7 it slides; at 0.7 to 0.75 it grows back; then it holds. For
      // example, 1600 ms gives 0.4, which is halfway along the slide.
      float time = Math.abs((float) (t % 4000) / 4000);
      if (reducedMotion) time = 0.7f;
      // The slide spans the arrow's width, shifted 20 dp to the right.
      float fromX = arrow.getX() - arrow.getWidth() / 2;
      float dx = 20 * scale;
      fromX += dx;
      float toX = arrow.getX() + arrow.getWidth() / 2 + dx;
      float y = arrow.getY() + arrow.getHeight() / 2;
      float x = fromX;
      float scale2 = 1;
      if (time < 0.05) {
        scale2 = 1.3f;
      }
      else if (time < 0.1) {
        scale2 = 1.3f - ((float) time - 0.05f) / 0.05f * 0.3f;
      }
      else if (time < 0.7) {
        x = fromX + (toX - fromX) * (time - 0.1f) / 0.6f;
      }
      else if (time < 0.75) {
        x = toX;
        scale2 = 1 + (time - 0.7f) / 0.05f * 0.3f;
      }
      else {
        x = toX;
        scale2 = 1.3f;
      }
      if (Localization.isRtl) {
        // Mirrors the path across the stage width, matching the arrow flipped in start.
        x = w - x;
      }
      finger.setX(x);
      finger.setY(y);
      // Combines the base scale, the press scale and the UI scale.
      finger.setScaleX(this.scale * scale2 * scale);
      finger.setScaleY(this.scale * scale2 * scale);
    }
  }

  /**
   * NONE and DONE both fall through to the closing text.
   */
  private void updateHint() {
    String text;
    if (state == STATE_FIRST_SWIPE) {
        text = Localization.translate("Swipe the screen to see weather changes over time");
    }
    else if (state == STATE_SECOND_SWIPE) {
        text = Localization.translate("And one more time");
    }
    else if (state == STATE_LIVE) {
        text = Localization.translate("Press the 'LIVE' button to return to current time");
    }
    else {
        text = Localization.translate("Watch weather with pleasure");
    }
    hint.setText(text);
  }

  /**
   * Reached from the moment listener during the LIVE step. The timer is re-armed with a 2000 ms
   * delay, so its next tick runs updateTutorial in DONE and calls stopTutorial once the hint has
   * faded.
   */
  private void completeTutorial() {
    HudStage hud = host.getGlHost().screen;
    ((HighlightableComponent)hud.getLiveButtonController().getLiveButton().getDefaultSkin()).stopHighlight();
    if (this.finger != null) {
      this.finger.parent.removeChild(this.finger);
      this.finger = null;
    }
    this.finished = true;
    this.state = STATE_DONE;
    hud.showMessage(Localization.translate("Watch weather with pleasure"));
    hint.setTargetAlpha(0);
    hint.setAlphaAnimationDuration(1000);
    this.updateLayout();
    timer.stop();
    timer.setDelay(2000);
    timer.start();
  }

  private void showLiveStep() {
    StageController stageController = this.host.getGlHost();
    HudStage hud = stageController.screen;
    float scale = stageController.getStage().getUiManager().scale;
    // The finger stops animating; updateLayout now pins it to the LIVE button.
    this.timer.stop();
    this.state = STATE_LIVE;
    // Removes the 30-degree tilt set in start.
    this.finger.setRotation(0);
    this.finger.setScaleX(this.scale * scale);
    this.finger.setScaleY(this.scale * scale);
    ((HighlightableComponent)hud.getLiveButtonController().getLiveButton().getDefaultSkin()).startHighlight();
    this.updateHint();
	  this.updateLayout();
  }

  /**
   * Also removes the arrow, which must still exist. It is reached from the second qualifying
   * swipe, or from stopTutorial only when the previous state was a swipe step.
   */
  private void removeSwipeListeners() {
	  LandscapeHostTouchController controller = this.host.getGlHost().screen.getLandscapeHostTouchController();
    controller.onHorizontalSwipeStart.removeListener(this.swipeStartListener);
    controller.onHorizontalSwipeEnd.removeListener(this.swipeEndListener);
    this.arrow.parent.removeChild(this.arrow);
    this.arrow = null;
  }

  private void stopTutorial() {
    // The state is captured before the reset so cleanup knows which parts still exist.
    int previousState = this.state;
    this.state = STATE_NONE;
    // A null timer means a stop already ran, so onFinish is not dispatched twice.
    if (this.timer == null) return;
    this.timer.stop();
    this.timer.onTick.remove(this.timerListener);
    this.timer = null;
	  this.host.getGlHost().screen.getOnAfterLayout().remove(this.afterLayoutListener);
    if ((previousState == STATE_FIRST_SWIPE) || (previousState == STATE_SECOND_SWIPE)) {
      this.removeSwipeListeners();
    }
    if (previousState == STATE_LIVE) {
      ((HighlightableComponent)this.host.getGlHost().screen.getLiveButtonController().getLiveButton().getDefaultSkin()).stopHighlight();
    }
    if (this.finger != null) {
      this.finger.parent.removeChild(this.finger);
      this.finger = null;
    }
    if (this.hint != null) {
      this.hint.parent.removeChild(this.hint);
      this.hint = null;
    }
	  this.host.getModel().getMomentModel().moment.onChange.remove(this.liveTimeListener);
	  Localization.onLocaleChange.remove(this.languageListener);
    // Fires whether or not the tutorial finished; listeners check isComplete.
    this.onFinish.dispatch(null);
  }

  private void onLayoutChanged(Event e) {
	  this.updateLayout();
  }

  public void start() {
    // A repeated start only warns. It proceeds if the state is back to NONE, for example after a
    // stop.
    if (this.started) {
      Log2.warning("TutorialTimeSwipeController start() for the second time");
    }
    this.started = true;
    if (this.state != STATE_NONE) {
      Log2.debug("TutorialTimeSwipeController is running");
      return;
    }
	  StageController stageController = this.host.getGlHost();
    HudStage hud = stageController.screen;
    WidgetHost uiManager = stageController.getStage().getUiManager();
    float dp = uiManager.scale;
    this.scale = TutorialScale.getScale();
	  TextureAtlas atlas = this.host.tutorialTask.getAtlas();
    this.finger = atlas.requireRegion("finger");
    // Pivot values are in the atlas region's pixels.
    this.finger.setPivotX(72);
    this.finger.setPivotY(7);
    // Tilts the finger by 30 degrees for the swipe steps.
    this.finger.setRotation((float)Math.PI / 6);
    this.finger.setScaleX(this.scale * dp);
    this.finger.setScaleY(this.scale * dp);
    hud.addChild(this.finger);
    TextureQuad region = atlas.requireRegion("swipe_arrow");
    this.arrow = region;
    region.setPivotX(region.getWidth()/2);
    float f = this.scale * dp;
    this.arrow.setScaleX(f);
    // A negative scaleX mirrors the arrow for right-to-left locales.
    if (Localization.isRtl) this.arrow.setScaleX(-f);
    this.arrow.setScaleY(f);
    hud.addChild(this.arrow);

    SkinButton button = new SkinButton();
    button.setAlphaKey("alpha");
    button.setColorKey("color");
    button.setEnabled(false);
    button.fontStyle = uiManager.getFontStyles().getMediumFontStyle();
    button.setHudReadConflict(hud.getHudReadConflict());
    this.hint = button;
    hud.addChild(this.hint);
	  hud.getOnAfterLayout().add(this.afterLayoutListener);

    this.state = STATE_FIRST_SWIPE;
    this.swipeCount = 0;
    this.updateHint();
    // The hint fades in from 0 to 1.
    this.hint.setAlpha(0);
    this.hint.setTargetAlpha(1);
    LandscapeHostTouchController controller = stageController.screen.getLandscapeHostTouchController();
    controller.onHorizontalSwipeStart.add(this.swipeStartListener);
    controller.onHorizontalSwipeEnd.add(this.swipeEndListener);
	  this.host.getModel().getMomentModel().moment.onChange.add(this.liveTimeListener);
	  Localization.onLocaleChange.add(this.languageListener);
    this.updateLayout();
    this.startTime = System.currentTimeMillis();
    this.timer = new PeriodicTimer(16);
    this.timer.onTick.add(this.timerListener);
    this.updateTutorial();
    // With reducedMotion the single updateTutorial call above draws one static frame.
    if (!this.reducedMotion) timer.start();
  }

  public void stop() {
    stopTutorial();
  }

  public boolean isComplete() {
    return finished;
  }
}
