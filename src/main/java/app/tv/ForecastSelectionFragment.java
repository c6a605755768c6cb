/*
 * Leanback settings step listing forecast providers as one single-choice group. onCreateActions
 * builds an action per provider, using the list index as action id, and checks the one matching
 * the stored selection; clicks map the id back to a provider and record its id, and onStop writes
 * a changed choice to WeatherManager and applies it through the controller.
 */
package app.tv;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;
import java.util.Objects;

import app.i18n.Localization;
import app.location.LocationInfo;
import app.stations.ForecastSettingsViewModel;
import app.stations.ProviderInfo;
import app.stations.WeatherSettingsController;

import app.res.DrawableLoader;

import weather.WeatherManager;

import yo.app.R;

public class ForecastSelectionFragment extends BaseSettingsFragment {
   private WeatherSettingsController forecastHelper;
   private String selectedForecastId;
   private String initialForecastId;
   private List<ProviderInfo> forecasts;

   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title = Localization.translate("Weather forecast");
      String appName = this.getString(R.string.app_name);
      Drawable icon = DrawableLoader.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
      return new GuidanceStylist.Guidance(title, null, appName, icon);
   }

   @Override
   public void onGuidedActionClicked(GuidedAction action) {
      int index = (int)action.getId();
      // The action id is the provider's list index.
      ProviderInfo forecast = this.forecasts.get(index);
      String id = forecast.getId();
      // An empty id stands for the default provider and is stored as null.
      if ("".equals(id)) {
         id = null;
      }

      this.selectedForecastId = id;
      super.onGuidedActionClicked(action);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The controller must exist before super.onCreate, because the guided-step base class builds
      // the actions there and onCreateActions reads the forecast location from it.
      this.forecastHelper = new WeatherSettingsController();
      this.forecastHelper.reloadLocation();
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onStop() {
      String value = providerIdOrNull(this.initialForecastId);
      String selectedId = providerIdOrNull(this.selectedForecastId);
      // Compared by value, so only a changed id is saved on stop.
      if (!Objects.equals(value, selectedId)) {
         WeatherManager.setProviderId("forecast", selectedId);
         this.forecastHelper.applyChanges();
      }

      super.onStop();
   }

   @Override
   public boolean isAvailable() {
      return false;
   }

   @Override
   public void onCreateActions(List<GuidedAction> actions, Bundle bundle) {
      LocationInfo info = this.forecastHelper.getForecastLocation();
      // The offered providers depend on whether the forecast location exists and is flagged by
      // isSpecialLandscapeB.
      List<ProviderInfo> forecasts = ForecastSettingsViewModel.getProviderItemsFor(info != null && info.isSpecialLandscapeB());
      String initialForecastId = WeatherManager.getSelectedProviderId("forecast");
      // A missing selection becomes an empty string so it matches the default provider's empty id.
      if (initialForecastId == null) {
         initialForecastId = "";
      }

      for(int i = 0; i < forecasts.size(); ++i) {
         ProviderInfo forecast = forecasts.get(i);
         Object descriptionValue = forecast.getSummary();
         if (descriptionValue == null) {
            descriptionValue = "";
         } else {
            descriptionValue = descriptionValue.toString();
         }

         String title = forecast.getTitle();
         String description = (String)descriptionValue;
         // Check set 1 puts every action in one radio group, so only one can be checked.
         GuidedAction.Builder builder = new GuidedAction.Builder(this.getActivity()).id(i).title(title).checkSetId(1).description(description);
         GuidedAction item = builder.build();
         // Initial and selected ids are set only on a match; with no match both stay null.
         if (forecast.getId().equals(initialForecastId)) {
            this.initialForecastId = initialForecastId;
            this.selectedForecastId = initialForecastId;
            item.setChecked(true);
         }

         actions.add(item);
      }

      this.forecasts = forecasts;
      super.onCreateActions(actions, bundle);
   }
}
