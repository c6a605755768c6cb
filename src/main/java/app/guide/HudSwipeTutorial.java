/*
 * Runs an on-screen tutorial, shown by its hint texts as hiding the HUD by dragging it up and
 * revealing it by tapping the temperature, using an animated finger sprite, a hint label and a
 * delayed close button. start builds these and subscribes to HUD, inspector-folder, layout and
 * frame-tick signals; the tick listener animates, while SwipeListener moves between STATE_SWIPE_UP
 * and STATE_TAP_TEMPERATURE. Because prevState stays at the starting step, a run that starts with
 * swipe-up ends after the reveal, one that starts with tap ends after a later hide, and
 * MODE_SWIPE_DOWN ends after the first reveal. complete, the close button and cancel all lead to
 * dispose, which unsubscribes, removes the sprites and dispatches finishedSignal.
 */
package app.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import rs.lib.mp.event.Signal;

import app.ui.StageController;

import app.datetime.FrameTicker;

import app.config2.Analytics;
import app.config2.ErrorReporter;

import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;

import kotlin.Unit;

import app.main.AppBase;

import app.landscape7.InspectorController;

import app.settings2.GeneralOptions;

import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Stage;

import app.config2.Action;

import app.host2.WidgetHost;

import app.landscape.undo.HudStage;
import app.landscape.undo.SwipeHudPanel;

import app.i18n.Localization;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

public class HudSwipeTutorial {
 /**
  * Modes are read by start and by SwipeListener: MODE_AUTO picks the first step from the HUD's
  * openness, MODE_SWIPE_DOWN begins with the tap step and finishes after it.
  */
 public static int MODE_AUTO = 0;
 public static int MODE_SWIPE_DOWN = 1;
 /**
  * Step being taught; STATE_IDLE holds only before start runs.
  */
 private static int STATE_IDLE = 0;
 private static int STATE_SWIPE_UP = 1;
 private static int STATE_TAP_TEMPERATURE = 2;
 /**
  * Delay before the close button appears in the swipe-up step, counted down through showCountdown.
  */
 private static long SHOW_DELAY_MS = 2000;
 private float baseScale;
 private DisplayObjectContainer fingerSprite;
 private SkinButton closeButton;
 private SkinButton hintLabel;
 private SwipeHudPanel hud;
 private TimeBar timeBar;
 private TemperatureIndicator temperatureIndicator;
 private Inspector inspector;
 private InspectorFolder inspectorFolder;
 /**
  * Time origin of the finger animation; resetting it restarts the 2 s cycle from the hold phase.
  */
 private long lastMoveTime;
 private float fingerX;
 private float startY;
 private float endY;
 private boolean started;
 private FrameTicker ticker;
 private Interpolator interpolator;
 /**
  * Set by start and never changed afterwards, so SwipeListener uses it to tell which leg of the
  * tutorial is the last.
  */
 private int prevState;
 private int state;
 private int mode;
 private AppBase screen;
 private boolean disposed;

 /**
  * Runs on hud.onOpened: clears the folder's pressed skin and re-checks finger visibility.
  */
 class PressListener implements EventListener<Event> {
  PressListener() {
  }

  @Override
  public void onEvent(Event event) {
   HudSwipeTutorial.this.inspectorFolder.skin.setPressed(false);
   HudSwipeTutorial.this.updateFingerVisibility();
  }
 }

 /**
  * On a folder action during the tap step, drops the hint label if the tutorial began with the
  * swipe-up step.
  */
 class InspectorListener implements EventListener<Event> {
  InspectorListener() {
  }

  @Override
  public void onEvent(Event event) {
   if (HudSwipeTutorial.this.state != HudSwipeTutorial.STATE_TAP_TEMPERATURE) {
    return;
   }
   if (HudSwipeTutorial.this.prevState == HudSwipeTutorial.STATE_SWIPE_UP && HudSwipeTutorial.this.hintLabel != null) {
    HudSwipeTutorial.this.hintLabel.parent.removeChild(HudSwipeTutorial.this.hintLabel);
    HudSwipeTutorial.this.hintLabel = null;
   }
  }
 }

 /**
  * Close button handler: records the cancellation on the thread controller and tears the tutorial
  * down.
  */
 class CloseListener implements EventListener {
  CloseListener() {
  }

  @Override
  public void onEvent(Object obj) {
   // The animation keeps displacing the HUD during swipe-up, so its offset is put back to 0 before
   // teardown.
   if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_SWIPE_UP) {
    HudSwipeTutorial.this.hud.getSwipeController().setOffset(0.0f);
   }
   AppContext.getInstance().getThreadController().execute(new Action<Unit>() {

    @Override
    public Unit invoke() {
     GeneralOptions.setTutorialSwipeDownCancelled(true);
     return null;
    }
   });
   HudSwipeTutorial.this.dispose();
  }
 }

 /**
  * Per-frame driver: counts showCountdown down by the ticker's delta, then animates the finger or
  * blinks the folder depending on state.
  */
 class TickListener implements EventListener<Event> {
  TickListener() {
  }

  @Override
  public void onEvent(Event event) {
   long delta = HudSwipeTutorial.this.ticker.delta;
   // -1 means no countdown runs; e.g. 2000 minus 30 frames of 16 ms leaves 1520, and once below 0
   // the button shows only if still in swipe-up.
   if (HudSwipeTutorial.this.showCountdown != -1) {
    HudSwipeTutorial.this.showCountdown -= delta;
    if (HudSwipeTutorial.this.showCountdown < 0) {
     HudSwipeTutorial.this.showCountdown = -1;
     if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_SWIPE_UP) {
      HudSwipeTutorial.this.closeButton.setVisible(true);
     }
    }
   }
   // For the tap blink, 250 ms into a second gives alpha 0.2 + 0.8 * 0.5 = 0.6, and 500 ms gives
   // the minimum 0.2.
   if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_SWIPE_UP) {
    HudSwipeTutorial.this.animateFinger();
   } else if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_TAP_TEMPERATURE) {
    // blink the inspector between 0.2 and 1.0 alpha once a second
    HudSwipeTutorial.this.inspectorFolder.setAlpha((0.2f + (0.8f * (2.0f * Math.abs((((float) (System.currentTimeMillis() % 1000)) / 1000.0f) - 0.5f)))) * 1.0f);
   }
  }
 }

 /**
  * Runs on each hud.onClosed dispatch and advances the state machine from the HUD's openness.
  */
 class SwipeListener implements EventListener<Event> {
  SwipeListener() {
  }

  @Override
  public void onEvent(Event event) {
   HudSwipeTutorial.this.updateFingerVisibility();
   if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_SWIPE_UP) {
    // HUD no longer fully open: finish if this was the second leg, otherwise move on to the tap
    // step.
    if (!HudSwipeTutorial.this.hud.isFullyOpen()) {
     if (HudSwipeTutorial.this.prevState == HudSwipeTutorial.STATE_TAP_TEMPERATURE) {
      HudSwipeTutorial.this.complete();
      return;
     }
     HudSwipeTutorial.this.state = HudSwipeTutorial.STATE_TAP_TEMPERATURE;
     // The scale is reset because animateFinger, which multiplied it by up to 1.3, no longer runs
     // in the tap step.
     float scale = HudSwipeTutorial.this.screen.getGlHost().getStage().getUiManager().scale;
     HudSwipeTutorial.this.fingerSprite.setScaleX(HudSwipeTutorial.this.baseScale * scale);
     HudSwipeTutorial.this.fingerSprite.setScaleY(scale * HudSwipeTutorial.this.baseScale);
     HudSwipeTutorial.this.updateHint();
    }
   } else if (HudSwipeTutorial.this.state == HudSwipeTutorial.STATE_TAP_TEMPERATURE && HudSwipeTutorial.this.hud.isFullyOpen()) {
    AppContext.getInstance().getThreadController().execute(new Action<Unit>() {

     @Override
     public Unit invoke() {
      GeneralOptions.setTutorialSwipeDownComplete(true);
      return null;
     }
    });
    if (HudSwipeTutorial.this.prevState != HudSwipeTutorial.STATE_SWIPE_UP && HudSwipeTutorial.this.mode != HudSwipeTutorial.MODE_SWIPE_DOWN) {
     HudSwipeTutorial.this.state = HudSwipeTutorial.STATE_SWIPE_UP;
     if (!HudSwipeTutorial.this.closeButton.isVisible()) {
      // The close button delay restarts only if the button has not been shown yet.
      HudSwipeTutorial.this.showCountdown = HudSwipeTutorial.SHOW_DELAY_MS;
     }
     HudSwipeTutorial.this.updateFingerVisibility();
     HudSwipeTutorial.this.animateFinger();
     HudSwipeTutorial.this.updateHint();
    } else {
     HudSwipeTutorial.this.complete();
     return;
    }
   }
   // Skipped on the complete paths, which have already disposed.
   HudSwipeTutorial.this.updateLayout();
  }
 }
 private EventListener<Event> layoutListener = new EventListener() {
  @Override
  public final void onEvent(Object obj) {
   HudSwipeTutorial.this.onLayout((Event) obj);
  }
 };
 private EventListener<Event> pressListener = new PressListener();
 private EventListener<Event> swipeListener = new SwipeListener();
 private EventListener<Event> inspectorListener = new InspectorListener();
 private EventListener<Event> closeListener = new CloseListener();
 private EventListener<Event> tickListener = new TickListener();
 public Signal finishedSignal = new Signal<>();
 /**
  * Milliseconds left before the close button shows, or -1 when idle.
  */
 private long showCountdown = -1;

 public HudSwipeTutorial(AppBase app) {
  this.prevState = this.state = STATE_IDLE;
  this.mode = MODE_AUTO;
  this.disposed = false;
  this.showCountdown = -1;
  this.ticker = null;
  this.interpolator = new AccelerateInterpolator();
  this.screen = app;
 }

 private void complete() {
  Analytics.logEvent("tut_hud_swipe_done", null);
  dispose();
 }

 /**
  * Shared teardown. The ticker is set only at the end of start, so unsubscribing and sprite
  * removal happen only after a start, while finishedSignal is dispatched on every call.
  */
 private void dispose() {
  this.disposed = true;
  this.started = false;
  if (this.ticker != null) {
   this.ticker.signal.remove(this.tickListener);
   this.hud.onOpened.removeListener(this.pressListener);
   this.hud.onClosed.removeListener(this.swipeListener);
   this.hud = null;
   this.inspectorFolder.setAlpha(1.0f);
   this.inspectorFolder.onAction.removeListener(this.inspectorListener);
   this.screen.getGlHost().screen.getOnAfterLayout().remove(this.layoutListener);
   DisplayObject displayObject = this.fingerSprite;
   if (displayObject != null) {
    displayObject.parent.removeChild(this.fingerSprite);
    this.fingerSprite = null;
   }
   DisplayObject displayObject2 = this.hintLabel;
   if (displayObject2 != null) {
    displayObject2.parent.removeChild(this.hintLabel);
    this.hintLabel = null;
   }
   SkinButton skinButton = this.closeButton;
   if (skinButton != null) {
    skinButton.tapped.remove(this.closeListener);
    this.closeButton.parent.removeChild(this.closeButton);
    this.closeButton = null;
   }
  }
  this.finishedSignal.dispatch(null);
 }

 private void onLayout(Event event) {
  updateLayout();
 }

 /**
  * Places the finger for the current state, then the hint and close button below the HUD; does
  * nothing once disposed.
  */
 private void updateLayout() {
  float top;
  float unit;
  float margin;
  if (!this.disposed) {
   StageController glHost = this.screen.getGlHost();
   HudStage screen2 = glHost.screen;
   Stage stage = glHost.getStage();
   float scale = stage.getUiManager().scale;
   boolean isPortrait = stage.getWidth() < stage.getHeight();
   if (this.state == STATE_SWIPE_UP) {
    Matrix2 matrix2 = new Matrix2();
    // The swipe-up target is the centre of the open inspector, else the visible time bar, else the
    // temperature indicator, mapped through global space into the finger's parent.
    if (this.inspectorFolder.isOpen()) {
     matrix2.x = this.inspector.getX() + (this.inspector.getWidth() / 2.0f);
     matrix2.y = this.inspector.getY() + (this.inspector.getHeight() / 2.0f);
     DisplayObjectContainer inspectorParent = this.inspector.parent;
     inspectorParent.localToGlobal(matrix2, matrix2);
    } else if (this.timeBar.isVisible()) {
     matrix2.x = this.timeBar.getX() + (this.timeBar.getWidth() / 2.0f);
     matrix2.y = this.timeBar.getY() + (this.timeBar.getHeight() / 2.0f);
     DisplayObjectContainer timeBarParent = this.timeBar.parent;
     timeBarParent.localToGlobal(matrix2, matrix2);
    } else {
     matrix2.x = this.temperatureIndicator.getX() + (this.temperatureIndicator.getWidth() / 2.0f);
     matrix2.y = this.temperatureIndicator.getY() + (this.temperatureIndicator.getHeight() / 2.0f);
     DisplayObjectContainer indicatorParent = this.temperatureIndicator.parent;
     indicatorParent.localToGlobal(matrix2, matrix2);
    }
    DisplayObjectContainer fingerParent = this.fingerSprite.parent;
    fingerParent.globalToLocal(matrix2, matrix2);
    // Only a horizontal move restarts the animation, so repeated layouts with the same target
    // don't reset it mid-drag.
    if (this.fingerX != matrix2.x) {
     this.fingerX = matrix2.x;
     this.lastMoveTime = System.currentTimeMillis();
    }
    this.startY = matrix2.y;
    // the finger travels up to twice its own height above the top
    this.endY = (-DisplayObjectUtils.INSTANCE.heightOf(this.fingerSprite)) * 2.0f;
    animateFinger();
   } else if (this.state == STATE_TAP_TEMPERATURE) {
    // Validated so its size and position are current before being measured.
    this.temperatureIndicator.validate();
    // The finger rests centred under the indicator, 2 * scale below its bottom edge, without
    // animation.
    Matrix2 matrix22 = new Matrix2(this.temperatureIndicator.getX() + (this.temperatureIndicator.getWidth() / 2.0f), this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + (scale * 2.0f));
    DisplayObjectContainer indicatorParent = this.temperatureIndicator.parent;
    indicatorParent.localToGlobal(matrix22, matrix22);
    DisplayObjectContainer fingerParent = this.fingerSprite.parent;
    fingerParent.globalToLocal(matrix22, matrix22);
    this.fingerSprite.setX(matrix22.x);
    this.fingerSprite.setY(matrix22.y);
   }
   UiControl uiControl = this.hintLabel;
   if (uiControl != null) {
    uiControl.apply();
    // The smaller of stage width minus 10 * scale and 300 * scale, e.g. scale 2 on a 500 wide
    // stage gives min(480, 600) = 480.
    this.hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - (10.0f * scale), scale * 300.0f));
    this.hintLabel.invalidate();
    this.hintLabel.apply();
    int hintX = (int) ((((float) (stage.getWidth() / 2)) - (this.hintLabel.getWidth() / 2.0f)) + 0.0f);
    UiControl hud2 = screen2.getHud();
    // Reference is the HUD's bottom including its swipe offset; landscape tablets use the time
    // bar's bottom plus 25 * scale instead.
    int height = (int) (this.hud.getSwipeController().getOffset() + hud2.getHeight());
    if (DeviceInfo.isTablet && !isPortrait) {
     TimeBar bar = screen2.getTimeBarController().getTimeBar();
     height = (int) (bar.getY() + bar.getHeight() + (scale * 25.0f));
    }
    // The gap is 25 * scale in swipe-up and 50 * scale otherwise, e.g. height 300 and scale 2 give
    // hintY 350 or 400.
    if (this.state == STATE_SWIPE_UP) {
     top = (float) height;
     unit = scale;
     margin = 25.0f;
    } else {
     top = (float) height;
     unit = scale;
     margin = 50.0f;
    }
    int hintY = (int) (top + (margin * unit));
    this.hintLabel.setX((float) hintX);
    this.hintLabel.setY((float) hintY);
    this.closeButton.apply();
    // The close button is centred on the hint label's top-right corner.
    this.closeButton.setX((((float) hintX) + this.hintLabel.getWidth()) - (this.closeButton.getWidth() / 2.0f));
    this.closeButton.setY(((float) hintY) - (this.closeButton.getHeight() / 2.0f));
   }
  }
 }

 /**
  * Draws one frame of the gesture from the time since lastMoveTime and moves the HUD offset with
  * it; skipped while the finger is hidden.
  */
 private void animateFinger() {
  float fingerY;
  float scale = this.screen.getGlHost().getStage().getUiManager().scale;
  long currentTimeMillis = System.currentTimeMillis() - this.lastMoveTime;
  if (this.fingerSprite.isVisible()) {
   // 2 s cycle: hold, press down (shrink), then drag upwards
   float phase = Math.abs(currentTimeMillis % 2000.0f / 2000.0f);
   float x = this.fingerX;
   float fingerScale = 1.3f;
   // The first 20 % of the cycle holds at the start point, at 1.3 times normal size.
   if (((double) phase) < 0.2d) {
    fingerY = this.startY;
   } else if (((double) phase) < 0.4d) {
    fingerScale = 1.3f - (((phase - 0.2f) * 0.3f) / 0.2f);
    fingerY = this.startY;
   } else {
    // The last 60 % moves from startY to endY with accelerating easing.
    fingerY = this.startY + ((this.endY - this.startY) * this.interpolator.getInterpolation((phase - 0.4f) / 0.6f));
    fingerScale = 1.0f;
   }
   this.fingerSprite.setX(x);
   this.fingerSprite.setY(fingerY);
   this.fingerSprite.setScaleX(this.baseScale * fingerScale * scale);
   this.fingerSprite.setScaleY(this.baseScale * fingerScale * scale);
   // With drag progress p (1 outside the drag), offset is (|p - 0.5| - 0.5) * 75 * scale: it dips
   // to -37.5 * scale halfway and returns to 0, e.g. scale 2 and phase 0.7 give -75.
   this.hud.getSwipeController().setOffset((Math.abs(((((double) phase) <= 0.4d || phase >= 1.0f) ? 1.0f : (phase - 0.4f) / 0.6f) - 0.5f) - 0.5f) * 75.0f * scale);
  }
 }

 /**
  * Expects hintLabel to be present.
  */
 private void updateHint() {
  String hintText;
  if (this.state == STATE_SWIPE_UP) {
   hintText = Localization.translate("To hide weather information, drag it upwards");
  } else {
   hintText = Localization.translate("Tap the temperature to reveal weather information");
  }
  this.hintLabel.setText(hintText);
 }

 /**
  * The finger is hidden while the HUD is dragged; each change restarts the animation clock, and
  * hiding it in the tap step restores the folder's full opacity.
  */
 private void updateFingerVisibility() {
  if (this.fingerSprite != null) {
   boolean fingerVisible = !this.hud.isDragging();
   if (this.fingerSprite.isVisible() != fingerVisible) {
    this.lastMoveTime = System.currentTimeMillis();
    this.fingerSprite.setVisible(fingerVisible);
    if (this.state == STATE_TAP_TEMPERATURE && !fingerVisible) {
     this.inspectorFolder.setAlpha(1.0f);
    }
   }
  }
 }

 /**
  * Disposes only if not already disposed, so this path cannot dispatch finishedSignal twice.
  */
 public void cancel() {
  if (!this.disposed) {
   dispose();
  }
 }

 public void setMode(int mode) {
  if (this.mode != mode) {
   this.mode = mode;
  }
 }

 /**
  * Expected once per instance; a second call only logs an error and carries on.
  */
 public void start() {
  if (this.started) {
   Log2.error("TutorialHudSwipeController.start() for the second time");
  }
  this.started = true;
  Analytics.logEvent("tut_hud_swipe_start", null);
  StageController glHost = this.screen.getGlHost();
  HudStage screen2 = glHost.screen;
  WidgetHost uiManager = glHost.getStage().getUiManager();
  float scale = uiManager.scale;
  this.disposed = false;
  this.hud = screen2.getHud();
  this.hud.onOpened.add(this.pressListener);
  this.hud.onClosed.add(this.swipeListener);
  InspectorController inspectorFolderController = screen2.getInspectorFolderController();
  this.temperatureIndicator = inspectorFolderController.getTemperatureIndicator();
  this.inspector = inspectorFolderController.getInspector();
  this.inspectorFolder = inspectorFolderController.getFolder();
  this.inspectorFolder.onAction.add(this.inspectorListener);
  this.timeBar = screen2.getTimeBarController().getTimeBar();
  this.baseScale = TutorialScale.getScale();
  this.fingerSprite = this.screen.tutorialTask.getAtlas().requireRegion("finger");
  this.fingerSprite.setPivotX(72.0f);
  this.fingerSprite.setPivotY(0.0f);
  this.fingerSprite.setScaleX(this.baseScale * scale);
  this.fingerSprite.setScaleY(this.baseScale * scale);
  screen2.addChild(this.fingerSprite);
  this.hintLabel = new SkinButton();
  this.hintLabel.setAlphaKey("alpha");
  this.hintLabel.setColorKey("color");
  this.hintLabel.setEnabled(false);
  this.hintLabel.fontStyle = uiManager.getFontStyles().getMediumFontStyle();
  this.hintLabel.setHudReadConflict(screen2.getHudReadConflict());
  screen2.addChild(this.hintLabel);
  this.closeButton = new SkinButton();
  this.closeButton.name = "close-button";
  SkinButton skinButton = this.closeButton;
  skinButton.init();
  SkinButton skinButton2 = this.closeButton;
  float minTouchSize = 50.0f * scale;
  skinButton2.minTouchHeight = minTouchSize;
  skinButton.minTouchWidth = minTouchSize;
  screen2.addChild(this.closeButton);
  this.closeButton.setVisible(false);
  this.closeButton.tapped.add(this.closeListener);
  if (this.mode == MODE_AUTO && this.hud.isFullyOpen()) {
   this.showCountdown = SHOW_DELAY_MS;
  }
  screen2.getOnAfterLayout().add(this.layoutListener);
  this.state = STATE_SWIPE_UP;
  // Tap step when the HUD is not fully open or swipe-down mode is forced; forcing it with the HUD
  // open is reported but still honoured.
  if (!this.hud.isFullyOpen() || this.mode == MODE_SWIPE_DOWN) {
   if (this.hud.isFullyOpen()) {
    ErrorReporter.report(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
   }
   this.state = STATE_TAP_TEMPERATURE;
  }
  this.prevState = this.state;
  updateHint();
  this.lastMoveTime = System.currentTimeMillis();
  // The ticker is set after every sprite and listener exists, and its presence is what lets
  // dispose clean them up.
  this.ticker = screen2.getLandscapeContext().ticker;
  this.ticker.signal.add(this.tickListener);
  updateFingerVisibility();
  updateLayout();
 }
}
