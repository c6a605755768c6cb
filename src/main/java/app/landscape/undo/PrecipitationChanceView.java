/*
 * Shows a row of two labels, a title and a percentage such as "Rain chance 38%", for the current
 * chance of precipitation. Two skin buttons sit in a vertically centred row wrapped in a
 * non-interactive container. The constructor subscribes to the moment model's change event, and
 * each change rebuilds the text and visibility through updateContent; dispose removes that
 * subscription. The host is invalidated only when the view's visibility flips.
 */
package app.landscape.undo;

import app.config2.DebugFlags;
import app.host2.WidgetHost;
import app.i18n.Localization;
import layout.RowLayout;
import app.main.AppBase;
import app.precipitation.Precipitation;
import util.TextUtil;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.UiSkinContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class PrecipitationChanceView {
   private final EventListener weatherListener;
   private HudStage host;
   private SkinButton titleButton;
   private SkinButton valueButton;
   private UiSkinContainer chanceView;

   public PrecipitationChanceView(HudStage host) {
      // Held in a final field so that dispose removes the very instance added to the change event.
      this.weatherListener = (EventListener<Event>) (e) -> this.onWeatherChanged(e);
      this.host = host;
      WidgetHost uiManager = host.getStage().getUiManager();
      RowLayout layoutOptions = new RowLayout();
      layoutOptions.centerVertically = true;
      LayoutContainer layoutContainer = new LayoutContainer(layoutOptions);
      SkinButton titleButton = new SkinButton();
      titleButton.name = "yo-transparent-button";
      this.titleButton = titleButton;
      this.titleButton.supportsRtl = true;
      this.titleButton.setInteractive(false);
      this.titleButton.init();
      this.titleButton.setGap(0.0F);
      this.titleButton.getOrCreateLabel().setStyle(uiManager.getFontStyles().getSmallFontStyle());
      layoutContainer.addChild(this.titleButton);
      SkinButton valueButton = new SkinButton();
      valueButton.supportsRtl = true;
      valueButton.name = "yo-transparent-button";
      this.valueButton = valueButton;
      this.valueButton.init();
      this.valueButton.setMinWidth(0.0F);
      this.valueButton.setPaddingStart(0.0F);
      this.valueButton.getOrCreateLabel().setStyle(uiManager.getFontStyles().getSmallFontStyle());
      layoutContainer.addChild(this.valueButton);
      this.chanceView = new UiSkinContainer(layoutContainer);
      this.chanceView.name = "precipitationChance";
      this.chanceView.supportsRtl = true;
      this.chanceView.setInteractive(false);
      // Starts hidden, so the first updateContent that decides to show the view sees a change and
      // invalidates the host.
      this.chanceView.setVisible(false);
      host.getApp().getModel().getMomentModel().getChangeEvent().add(this.weatherListener);
      this.chanceView.setVisible(false);
      this.updateContent();
   }

   private void onWeatherChanged(Event e) {
      this.updateContent();
   }

   private void updateContent() {
      AppBase app = this.host.getApp();
      Precipitation p = app.getModel().getMomentModel().weather.sky.precipitation;
      // NaN marks "no value" when nothing is falling, and the show test rejects it.
      float value = Float.NaN;

      if (p.isPrecipitating()) {
         value = p.getProbability();
      }

      // Shown only with a probability, both debug flags off, no moment skipping and HUD level 0.
      boolean show = !Float.isNaN(value) &&
                     !DebugFlags.hidePrecipitation &&
                     !DebugFlags.hideHud &&
                     !app.getMomentController().isSkipping() &&
                     this.host.getHudLevel() == 0;

      // The host is invalidated only on a change, not on every weather event.
      if (this.chanceView.isVisible() != show) {
         this.chanceView.setVisible(show);
         this.host.invalidate();
      }

      if (show) {
         String title;
         // Modes "rain" and "snow" get their own titles; any other mode uses the general title.
         if (TextUtil.isEqual(p.getMode(), "rain")) {
            title = Localization.translate("Rain chance");
         } else if (TextUtil.isEqual(p.getMode(), "snow")) {
            title = Localization.translate("Snow chance");
         } else {
            title = Localization.translate("Precipitation chance");
         }
         this.titleButton.setText(title);
         // The probability is a fraction: 0.375 gives 37.5, which Math.round turns into 38, shown
         // as "38%".
         String label = Math.round(value * 100.0F) + "%";
         this.valueButton.setText(label);
      }
   }

   public void dispose() {
      this.host.getApp().getModel().getMomentModel().getChangeEvent().remove(this.weatherListener);
   }

   public UiControl getView() {
      return this.chanceView;
   }

   public void refresh() {
      this.updateContent();
   }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    public void updateLayout() {
        updateContent();
    }
}
