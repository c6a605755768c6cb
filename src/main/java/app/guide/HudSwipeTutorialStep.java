/*
 * Guide step that runs the HUD swipe tutorial: launch posts startWhenReady to the thread
 * controller, which, when isHostReady() is false, takes the tutorial from the promo controller,
 * applies the start mode and starts it. When the tutorial finishes, a scheduled check dismisses
 * this step unless it is completed or isHostReady() now returns true. onDestroy cancels any
 * running tutorial on the thread controller.
 */
package app.guide;

import core.AppContext;
import app.config2.Log2;

import kotlin.Unit;

import app.main.AppBase;

import rs.lib.mp.event.EventListener;

import app.config2.Action;

public class HudSwipeTutorialStep extends TimedGuide {
 /**
  * One live step is expected; a second constructor call logs an error and replaces it, and
  * onDestroy clears it.
  */
 private static HudSwipeTutorialStep instance;
 private HudSwipeTutorial controller;
 private EventListener startListener = new EventListener() {

  @Override
  public void onEvent(Object obj) {
   HudSwipeTutorialStep.this.controller.finishedSignal.removeListener(this);
   AppContext.getInstance().getThreadController().schedule(() -> tryStart());
  }

  private Unit tryStart() {
   if (((Guide) HudSwipeTutorialStep.this).completed) {
    return null;
   }
   if (HudSwipeTutorialStep.this.isHostReady()) {
    return null;
   }
   HudSwipeTutorialStep.this.dismiss();
   return null;
  }
 };
 private int startMode = HudSwipeTutorial.MODE_AUTO;

 public HudSwipeTutorialStep(GuideController guideController) {
  super(guideController);
  if (instance != null) {
   Log2.error("ourInstance is not null");
  }
  instance = this;
 }

 private void startWhenReady(AppBase app) {
  if (!isHostReady()) {
   this.controller = app.getPromoController().getWeatherSession();
   this.controller.setMode(this.startMode);
   this.controller.finishedSignal.add(this.startListener);
   this.controller.start();
  }
 }

 @Override
 protected void launch() {
  final AppBase app = getModel();
  app.getThreadController().post(() -> HudSwipeTutorialStep.this.startWhenReady(app));
 }

 public void setStartMode(int mode) {
  this.startMode = mode;
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
  getModel().getThreadController().execute(new Action<Unit>() {

   @Override
   public Unit invoke() {
    if (HudSwipeTutorialStep.this.controller != null) {
     HudSwipeTutorialStep.this.controller.cancel();
     HudSwipeTutorialStep.this.controller = null;
    }
    return null;
   }
  });
  instance = null;
 }
}
