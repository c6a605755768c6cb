/*
 * Makes a HUD panel that the user drags up and down with a vertical two-cell ListScroller, where
 * cell 0 is the fully open position. Scroller events drive it. A scroll start marks a drag and
 * begins a host transition, position changes move the panel and pass its open progress to the
 * host, and cell selection ends the drag and posts an update of the stored HUD visibility. That
 * posted update may also start the swipe-down tutorial. collapse and animateShow move the scroller
 * from code, and pinning attaches the scroller to this panel.
 */
package app.landscape.undo;

import hud.GuideHost;
import rs.lib.gl.ui.SkinButton;
import androidx.fragment.app.Fragment;

import app.backstack.MainFragment;
import core.AppContext;
import rs.lib.mp.event.Signal;
import app.guide.GuideController;
import app.guide.HudSwipeTutorial;
import app.guide.HudSwipeTutorialStep;
import kotlin.Unit;
import app.main.AppBase;
import app.settings2.GeneralOptions;
import app.settings2.HudOptions;

import rs.lib.gl.ui.ListScroller;
import rs.lib.mp.pixi.ScrollEvent;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class SwipeHudPanel extends UiControl {
   /**
    * Dispatched on each scroll start; onClosed is dispatched on each cell selection.
    */
   public Signal onOpened = new Signal();
   public Signal onClosed = new Signal();
   protected ListScroller swipeController;
   private final HudStage host;
   /**
    * True from a scroll start until the next cell selection.
    */
   private boolean dragging = false;
   /**
    * Blocks a second animateShow until the first one's cell selection runs onHideComplete.
    */
   private boolean closing = false;
   /**
    * Holds the open progress from 0 to 1, not a pixel offset.
    */
   private float lastOffset = 0.0F;
   private boolean pinned = false;
   private GuideHost guideHost;
   private final EventListener onSwipeMoved = new EventListener<Event>() {
      public void onEvent(Event event) {
         ScrollEvent se = (ScrollEvent)event;
         dragging = true;
         float offset = SwipeHudPanel.this.getY();
         float progress = SwipeHudPanel.this.offsetToProgress(offset);
         // Visibility passed to the host is the current open state, inverted when the scroll event
         // is marked toggled.
         boolean visible = SwipeHudPanel.this.isFullyOpen();
         if (se.toggled) {
            visible = !SwipeHudPanel.this.isFullyOpen();
         }

         SwipeHudPanel.this.host.startTransition(progress, visible);
         SwipeHudPanel.this.onOpened.dispatch((Object)null);
      }
   };
   private EventListener onPositionChanged = new EventListener<Event>() {
      public void onEvent(Event event) {
         float offset = SwipeHudPanel.this.swipeController.getScrollPosition();
         SwipeHudPanel.this.applyOffset(offset);
      }
   };
   private EventListener onSwipeEnd = new EventListener<Event>() {
      // Acts only when stored HUD visibility differs. A swipe up on the main fragment with the
      // swipe-down tutorial unfinished starts an instant swipe-down step, unless one is already
      // the current guide.
      private Unit handleHudSwipe(boolean visible) {
         // The task is posted, so it can run after the panel has been disposed and must then do
         // nothing.
         if (SwipeHudPanel.this.isDisposed()) {
            return null;
         } else {
            if (HudOptions.isHudVisible() != visible) {
               HudOptions.setHudVisible(visible);
               if (visible) {
                  GeneralOptions.markHudSwipedDown();
               } else {
                  GeneralOptions.markHudSwipedUp();
                  AppBase app = SwipeHudPanel.this.host.getApp();
                  Fragment fragment = app.getFragment();
                  if (!GeneralOptions.isTutorialSwipeDownComplete() && fragment instanceof MainFragment) {
                     GuideController controller = ((MainFragment)fragment).getGuideController();
                     if (!(controller.getCurrentGuide() instanceof HudSwipeTutorialStep)) {
                        HudSwipeTutorialStep step = new HudSwipeTutorialStep(controller);
                        step.setStartMode(HudSwipeTutorial.MODE_SWIPE_DOWN);
                        step.instant = true;
                        controller.startGuide2(step);
                     }
                  }
               }
            }

            return null;
         }
      }

      public void onEvent(Event event) {
         SwipeHudPanel.this.host.enableInteraction();
         // Landing on cell 0 means the HUD is open.
         boolean visible = SwipeHudPanel.this.swipeController.getCurrentCell() == 0;
         AppContext
             .getInstance()
             .getThreadController()
             .post(() -> handleHudSwipe(visible));
         // Drag state and onClosed are updated at once, before the posted task runs.
         SwipeHudPanel.this.dragging = false;
         SwipeHudPanel.this.onClosed.dispatch((Object)null);
      }
   };

   /**
    * Set up as two vertical cells of 400 with one visible, no friction and no snapping.
    */
   public SwipeHudPanel(HudStage host) {
      this.host = host;
      this.setInteractive(true);
      this.swipeController = new ListScroller();
      this.swipeController.setOrientation(1);
      this.swipeController.scrollStartedEvent.add(this.onSwipeMoved);
      this.swipeController.scrollChangedEvent.add(this.onPositionChanged);
      this.swipeController.cellSelectedEvent.add(this.onSwipeEnd);
      this.swipeController.setVisibleCellCount(1);
      this.swipeController.setCellCount(2);
      this.swipeController.setCellSize(400.0F);
      this.swipeController.setBaseOffset(0.0F);
      this.swipeController.setFriction(0.0F);
      this.swipeController.snapEnabled = false;
   }

   /**
    * Upward moves give negative y; with max offset 400, y 0 gives 1, y -100 gives 0.75, and y -400
    * or lower gives 0, while positive y clamps to 1.
    */
   private float offsetToProgress(float y) {
      return 1.0F - Math.min(1.0F, Math.max(0.0F, -y / this.getMaxOffset()));
   }

   /**
    * A disabled panel takes no swipes: it stops being interactive until enabled again.
    */
   public void setEnabled(boolean enabled) {
      this.setInteractive(enabled);
   }

   public boolean isEnabled() {
      return this.isInteractive();
   }

   private float getMaxOffset() {
      // The full travel equals one cell, so setMaxOffset changes the cell size.
      return this.swipeController.getCellSize();
   }

   /**
    * Registered once by animateShow; clears the guard and applies the final visibility.
    */
   private void onHideComplete(boolean show, Event e) {
      this.closing = false;
      this.setVisible(show);
   }

   private void applyOffset(float offset) {
      // Snaps to a whole pixel, then reports progress to the host for its alpha phase.
      super.setY((float)Math.floor(offset));
      this.lastOffset = this.offsetToProgress(offset);
      this.host.updateAlphaPhase(this.lastOffset);
   }

   protected void doDispose() {
      this.swipeController.scrollStartedEvent.remove(this.onSwipeMoved);
      this.swipeController.scrollChangedEvent.remove(this.onPositionChanged);
      this.swipeController.cellSelectedEvent.remove(this.onSwipeEnd);
      // Unpinning first makes the scroller detach from this panel before disposal.
      this.setPinned(false);
      super.doDispose();
   }

   /**
    * The header's landscape button as a guide target, for guides that point the user to another
    * landscape (the egg hunt hint).
    */
   public GuideHost getGuideHost() {
      // Created once, with a callback that does nothing.
      if (this.guideHost == null) {
         SkinButton button = this.host.getHeaderController().getButtonTarget().getButton();
         this.guideHost = new GuideHost(this.host, button, () -> {
         });
      }
      return this.guideHost;
   }

   public ListScroller getSwipeController() {
      return this.swipeController;
   }

   public boolean hitTest(float x, float y) {
      // Touches beyond the max offset miss even inside bounds; with cell size 400 a point at y 450
      // misses.
      return super.hitTest(x, y) && y < this.getMaxOffset();
   }

   public boolean isFullyOpen() {
      return this.swipeController.getCurrentCell() == 0;
   }

   public boolean isDragging() {
      return this.dragging;
   }

   public void collapse() {
      this.swipeController.scrollToPage(0);
   }

   /**
    * Showing makes the panel visible and scrolls back to the current cell. Hiding animates to -340
    * * scale (-680 at scale 2), and visibility is set only when the next cell selection runs
    * onHideComplete.
    */
   public void animateShow(final boolean show) {
      float scale = this.getStage().getUiManager().scale;
      if (!this.closing) {
         this.closing = true;
         this.swipeController.cellSelectedEvent.addOnce((EventListener<Event>) (event) -> onHideComplete(show,event));
         if (show) {
            this.setVisible(true);
            this.swipeController.scrollToPage(this.swipeController.getCurrentCell());
         } else {
            this.swipeController.animateTo(scale * -340.0F);
         }

      }
   }

   public void setMaxOffset(float value) {
      // Only a real change resizes the cell and repositions the scroller.
      if (this.swipeController.getCellSize() != value) {
         this.swipeController.setCellSize(value);
         this.swipeController.updatePosition();
      }
   }

   public void setPinned(boolean value) {
      if (this.pinned != value) {
         this.pinned = value;
         if (value) {
            this.swipeController.attachTarget(this);
         } else {
            this.swipeController.detachTarget();
         }

      }
   }
}
