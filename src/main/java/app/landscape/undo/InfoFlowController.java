/*
 * Stacks four HUD panels (time bar visibility, landscape preview, weather state and visibility
 * slider) inside one "info-flow" container, lays them out around neighbouring HUD controls, and
 * hides the container when conditions rule it out. Each child's visibility and resize events lead
 * to refresh, which invalidates the container and the host and re-evaluates visibility.
 * layoutChildren places the visible children downward from a given height. On the main fragment,
 * weather panel taps post work to the thread controller that opens weather settings or an error
 * dialog. dispose removes the listeners added in the constructor and drops the panel references.
 */
package app.landscape.undo;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.backstack.MainFragment;
import core.AppContext;
import app.device.DeviceInfo;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.host2.WidgetHost;
import app.i18n.Localization;
import kotlin.Unit;
import layout.ColumnLayout;
import app.main.AppBase;
import app.model.RenderState;
import app.moment.MomentModel;
import app.settings2.GeneralOptions;

import java.util.ArrayList;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;

public class InfoFlowController {
   /**
    * Owning HUD stage; supplies the app, stage, HUD level, pending-item state and the neighbouring
    * controls that layoutChildren measures against.
    */
   private HudStage host;
   /**
    * List order is the top-to-bottom stacking order in layoutChildren; it is filled in the
    * constructor and set to null in dispose.
    */
   private ArrayList<UiControl> children = new ArrayList();
   private LandscapePanel basePanel;
   private LandscapePreview forecastPanel;
   private WeatherStatePanel weatherPanel;
   private VisibilitySlider detailsPanel;
   public UiControl infoFlow;
   /**
    * Registered on the host's event dispatcher, so any host event re-checks whether the info flow
    * may show.
    */
   private EventListener<Event> visibilityListener = new EventListener<Event>() {
      public void onEvent(Event event) {
         InfoFlowController.this.updateVisibility();
      }
   };


   /**
    * Handles weather panel actions: id "currentSettings" opens current weather settings, and any
    * other id is reported and then falls back to general weather settings.
    */
   private EventListener settingsEventListener = new EventListener<String>() {
      private Unit handleSettingsEvent(String id) {
         AppBase app = InfoFlowController.this.host.getApp();
         MainFragment fragment = (MainFragment)app.getFragment();
         if ("currentSettings".equals(id)) {
            fragment.openCurrentWeatherSettings();
         } else {
            // The unexpected id is reported, yet settings still open, so the tap does not go
            // unanswered.
            ErrorReporter.report(new IllegalMonitorStateException("Unexpected event id"));
            fragment.openWeatherSettings();
         }

         return null;
      }

      public void onEvent(String id) {
          // The fragment call runs in a task posted to the thread controller, not inside the event
          // callback.
          AppContext
              .getInstance()
              .getThreadController()
              .post(() -> handleSettingsEvent(id));
      }
   };


   /**
    * Shows the weather panel's current error in an alert dialog whose title is localized.
    */
   private EventListener errorListener = new EventListener() {
      private Unit showError(RsError error) {
         AppBase app = InfoFlowController.this.host.getApp();
         Activity activity = app.getActivity();
         AlertDialog.Builder alert = new AlertDialog.Builder(activity);
         alert.setTitle(Localization.translate("Error"));
         String t = error.getDetails();
         // The error's details are shown when present; a null details string falls back to the
         // summary.
         if (t == null) {
            t = error.getSummary();
         }

         alert.setMessage(t);
         alert.create().show();
         return null;
      }

      public void onEvent(Object event) {
         // The error is read when the event arrives, so the dialog shows the error current at tap
         // time even though it opens later.
         RsError error = InfoFlowController.this.weatherPanel.getCurrentError();

         AppContext
             .getInstance()
             .getThreadController()
             .post(() -> showError(error));
      }
   };

   /**
    * Invalidates both the container and the host so layout runs again, then re-checks visibility,
    * since a child change can alter both.
    */
   private void refresh() {
      this.infoFlow.invalidate();
      this.host.invalidate();
      this.updateVisibility();
   }

   private void onWeatherChanged(Event event) {
      this.refresh();
   }

   private void onLayoutChanged(Event event) {
      this.refresh();
   }

   private void updateVisibility() {
      // Needs a tablet or a finished tutorial, plus HUD level 0; for example, a phone with the
      // tutorial unfinished stays hidden at any HUD level.
      boolean visible = (DeviceInfo.isTablet || GeneralOptions.isTutorialComplete()) && this.host.getHudLevel() == 0;
      if (visible) {
         // Even when the other conditions pass, pending host items keep the info flow hidden.
         visible = !this.host.hasPendingItems();
      }

      this.infoFlow.setVisible(visible);
   }

   public InfoFlowController(final HudStage host) {
      this.host = host;
      RenderState model = host.getApp().getModel();
      new ColumnLayout().setGap(5);
      UiControl panel = new UiControl();
      panel.name = "info-flow";
      this.infoFlow = panel;
      this.basePanel = new TimeBarVisibilityController(this.host);
      this.children.add(this.basePanel);
      this.forecastPanel = new LandscapePreview(this.host);
      this.children.add(this.forecastPanel);
      MomentModel momentModel = model.getMomentModel();
      boolean isMainFragment = false;
      this.weatherPanel = new WeatherStatePanel(momentModel);
      // Error feedback needs the stored setting on and neither debug flag hiding weather errors or
      // precipitation.
      boolean show = HostController.getInstance().getSettingsStore().getBoolean("show_weather_error_feedback");
      this.weatherPanel.showWeatherErrorFeedback = show && !DebugFlags.hideWeatherErrors && !DebugFlags.hidePrecipitation;
      this.children.add(this.weatherPanel);
      this.weatherPanel.setHudReadConflict(host.getHudReadConflict());
      // The weather panel is editable and gets its action listeners only when the app's fragment
      // is a MainFragment; elsewhere taps have no handlers.
      isMainFragment = this.host.getApp().getFragment() instanceof MainFragment;
      this.weatherPanel.setEditable(isMainFragment);
      if (isMainFragment) {
         this.weatherPanel.onAction.add(this.settingsEventListener);
         this.weatherPanel.onErrorAction.add(this.errorListener);
      }

      this.detailsPanel = new VisibilitySlider(host);
      WidgetHost uiManager = this.host.getStage().getUiManager();
      this.detailsPanel.setFontStyle(uiManager.getFontStyles().getSmallFontStyle());
      this.children.add(this.detailsPanel);
      int n = this.children.size();

      // Every child gets the same visibility and resize listeners and is added to the container in
      // list order.
      for(int i = 0; i < n; ++i) {
         panel = (UiControl)this.children.get(i);
         // These listener fields are declared below the constructor, but field initializers run
         // before the constructor body, so they are set here.
         panel.onVisibleChange.add(this.visibilityChangeListener);
         panel.onResize.add(this.resizeListener);
         this.infoFlow.addChild(panel);
      }

      // Scrolling in the HUD swipe controller cancels a press on the weather panel, so a drag does
      // not end as a tap.
      this.host.getHud().getSwipeController().scrollChangedEvent.add(this.pressCancelListener);
      this.host.eventDispatcher.add(this.visibilityListener);
      this.updateVisibility();
   }

   private EventListener visibilityChangeListener = (EventListener<Event>) (event -> onWeatherChanged(event));
   private EventListener resizeListener = (EventListener<Event>) (event -> onLayoutChanged(event));

   private EventListener pressCancelListener = new EventListener() {
      public void onEvent(Object event) {
         InfoFlowController.this.weatherPanel.cancelPress();
      }
   };

   /**
    * Reverses the constructor's registrations and disposes every child; because children becomes
    * null, the controller cannot lay out or dispose again afterwards.
    */
   public void dispose() {
      int n = this.children.size();

      for(int i = 0; i < n; ++i) {
         UiControl panel = (UiControl)this.children.get(i);
         panel.onVisibleChange.remove(this.visibilityChangeListener);
         panel.onResize.remove(this.resizeListener);
         panel.dispose();
      }

      this.children.clear();
      this.children = null;
      this.host.eventDispatcher.remove(this.visibilityListener);
      this.weatherPanel.onAction.remove(this.settingsEventListener);
      this.weatherPanel.onErrorAction.remove(this.errorListener);
      this.weatherPanel = null;
      this.basePanel = null;
      this.detailsPanel = null;
      this.forecastPanel = null;
      this.host.getHud().getSwipeController().scrollChangedEvent.remove(this.pressCancelListener);
   }

   /**
    * Places visible children from y = height downward, each followed by a gap, and sets the
    * container's height to the vertical space they use.
    */
   public void layoutChildren(float height) {
      boolean isRtl = Localization.isRtl;
      float scale = this.host.getStage().getUiManager().scale;
      new ColumnLayout().setGap(5);
      UiControl layout = new UiControl();
      layout.name = "info-flow";
      // Spacing scales with the UI: at scale 2 the gap is 8 and the padding is 32.
      float gap = 4.0F * scale;
      float padding = 16.0F * scale;
      float categoryScrollVisibleW = this.host.getWidth();
      float y = height;
      float infoFlowHeight = 0.0F;
      boolean isDetailsPanelUsed = false;
      UiControl hideShowButton = this.host.getLiveButtonController().getContainer();
      if (hideShowButton.isVisible()) {
         this.host.getApp().getMomentController().isSkipping();
      }
      boolean sequential = true;
      int n = this.children.size();


      for(int i = 0; i < n; ++i) {
         UiControl panel = (UiControl)this.children.get(i);
         if (panel.isVisible()) {
            // True only on the pass for the visibility slider, which then gets a special width and
            // x.
            isDetailsPanelUsed = panel == this.detailsPanel && this.detailsPanel.isVisible();
            // Default x centres the panel on the host width: 1000 wide with a 300 wide panel gives
            // x = 350.
            float x = categoryScrollVisibleW / 2.0F - panel.getWidth() / 2.0F;
            // Outside phone layout, the panel must fit between the time indicator on the left and
            // a right control: the inspector folder when it is open, otherwise the temperature
            // indicator.
            if (!DeviceInfo.isPhoneLayout) {
               UiControl rightControl = this.host.getInspectorFolderController().getFolder();
               TemperatureIndicator tempIndicator = this.host.getInspectorFolderController().getTemperatureIndicator();
               if (!this.host.getInspectorFolderController().getFolder().isOpen()) {
                  rightControl = tempIndicator;
               }

               float rightOccupiedWidth = categoryScrollVisibleW - rightControl.getX();
               TimeIndicator timeIndicator = this.host.getTimeIndicatorController().getIndicator();
               float leftOccupiedWidth = timeIndicator.getX() + timeIndicator.getWidth();
               float width = 2.0F * padding;
               // Free width between the occupied sides: W 1000, left 200, right 300 and 2 * 16
               // padding give 1000 - 532 = 468.
               float freeWidth = categoryScrollVisibleW - (leftOccupiedWidth + rightOccupiedWidth + width);
               // When the panel doesn't fit, it moves to the hide/show button's row; next it moves
               // below that button with the left side freed, and then below the right control with
               // no right side reserved.
               if (freeWidth < panel.getWidth()) {
                  float buttonRightEdge = hideShowButton.getX() + hideShowButton.getWidth();
                  y = hideShowButton.getY();
                  freeWidth = categoryScrollVisibleW - (buttonRightEdge + rightOccupiedWidth + width);
                  if (freeWidth < panel.getWidth()) {
                     y = hideShowButton.getY() + hideShowButton.getHeight() + gap;
                     freeWidth = categoryScrollVisibleW - (rightOccupiedWidth + 0.0F + width);
                     if (freeWidth < panel.getWidth()) {
                        y = rightControl.getY() + rightControl.getHeight() + gap;
                        rightOccupiedWidth = 0.0F;
                     }
                  }
               }

               // The horizontal position is always measured from the time indicator's right edge.
               freeWidth = categoryScrollVisibleW - (leftOccupiedWidth + rightOccupiedWidth + width);
               // Centres the panel in the free band: left 200, padding 16, free 468 and panel 300
               // give x = 200 + 16 + 234 - 150 = 300.
               x = leftOccupiedWidth + padding + freeWidth / 2.0F - panel.getWidth() / 2.0F;
               // Pulls the panel left so its right edge stays one padding clear of the right
               // control.
               if (x + panel.getWidth() > rightControl.getX() - padding) {
                  x = rightControl.getX() - padding - panel.getWidth();
               }

               if (x < 0.0F) {
                  x = 0.0F;
               }

               // The slider starts at a fixed 200 * scale and stretches to the right control minus
               // two paddings.
               if (isDetailsPanelUsed) {
                  x = 200.0F * scale;
                  freeWidth = rightControl.getX() - x - width;
                  panel.setWidth(freeWidth);
               }
            } else {
               if (isDetailsPanelUsed) {
                  // On phones the slider spans the host width less four paddings and starts two
                  // paddings in; a 400 wide host at scale 1 gives width 336 at x = 32.
                  this.detailsPanel.setWidth(categoryScrollVisibleW - 4.0F * padding);
                  x = 2.0F * padding;
               }

               if (sequential) {
                  sequential = false;
               }
            }

            // Positions are truncated to whole pixels.
            panel.setX((int)x);
            panel.setY((int)y);
            y += panel.getHeight() + gap;
            // The height includes the trailing gap: panels 50 and 40 high with gap 4 end at y =
            // height + 98, giving 98.
            infoFlowHeight = y - height;
         }
      }

      // Stays 0 when no child is visible.
      this.infoFlow.setHeight(infoFlowHeight);
   }

   public void onConfigChanged() {
      this.updateVisibility();
   }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    public void updateLayout() {
        updateVisibility();
    }
}
