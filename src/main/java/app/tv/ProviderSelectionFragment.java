/*
 * Leanback settings step for choosing the current-weather provider, showing each provider's live
 * temperature and condition icon. onCreateActions lists the providers, one action per list index,
 * with a progress icon; onStart then loads current weather for every provider in parallel, and
 * updateProviderItem rebuilds an action as cached or loaded data arrives. A click records the
 * chosen id and index; isAvailable compares it with the initial id and may show a forecast prompt
 * and a confirmation prompt, whose answers save the choice through saveProvider and pop the
 * settings stack. onStop writes a changed id, cancels loading and marks the screen stopped.
 */
package app.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.core.HostController;
import app.datetime.TimeUtils;
import app.i18n.Localization;
import app.location.LocationInfo;
import app.stations.ProviderInfo;
import app.stations.WeatherData;
import app.stations.WeatherProviderListController;
import app.stations.WeatherSettingsController;
import app.weather.CurrentWeatherRecord;
import app.weather.WeatherCache;
import app.weather.WeatherRecord;
import app.widget.icons.WidgetIconHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import astro.AstroCalculator;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.TaskEvent;
import rs.lib.task2.TaskGroup;

import app.res.DrawableLoader;

import util.collect.CollectionUtils;

import weather.CurrentWeather;
import weather.WeatherFormatter;
import weather.WeatherLoadTask;
import weather.WeatherManager;
import weather.WeatherRequest;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;

public class ProviderSelectionFragment extends BaseSettingsFragment {
   private WeatherSettingsController locationManager;
   /**
    * Null after clicking the default provider, whose id is empty; an empty string when the default
    * was preselected.
    */
   private String selectedProviderId;
   private String initialProviderId;
   /**
    * Group of per-provider weather loads; null until onStart, then cleared when the group finishes
    * or in onStop.
    */
   private TaskGroup loadTask;
   private List<ProviderInfo> providers;
   private WeatherIconPicker iconPicker;
   /**
    * Computed once in onCreate from the sun's elevation at that time; it picks day or night icons.
    */
   private boolean isNightTime;
   private AstroCalculator timeHelper;
   /**
    * Set in onStop so load results that finish later are ignored.
    */
   private boolean stopped;
   /**
    * Set when the forecast prompt is accepted; it makes a confirmed save also clear the
    * controller's forecast setting.
    */
   private boolean forecastRequested;
   /**
    * List index of the selected provider, read by the confirmation prompt.
    */
   private int selectedIndex;
   private EventListener taskFinishListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (ProviderSelectionFragment.this.taskFinishListener != null) {
            if (ProviderSelectionFragment.this.loadTask != null) {
               // Detaching and clearing loadTask lets startLoadingProviders build a new group next
               // time.
               ProviderSelectionFragment.this.loadTask.onFinishSignal.remove(ProviderSelectionFragment.this.taskFinishListener);
               ProviderSelectionFragment.this.loadTask = null;
            }
         }
      }
   };
   private EventListener providerLoadedListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event elist) {
         if (!ProviderSelectionFragment.this.stopped) {
            TaskEvent e = (TaskEvent)elist;
            WeatherLoadTask task = (WeatherLoadTask)e.getTask();
            // Each task reports once; the listener detaches itself from that task.
            task.onFinishSignal.remove(this);
            WeatherRequest request = task.getRequest();
            int position = CollectionUtils.indexOf(ProviderSelectionFragment.this.providers, new CollectionUtils.Predicate<ProviderInfo>() {
               @Override
               protected boolean matches() {
                  // The request's cache key is matched against provider ids, a null key matching
                  // the default provider's empty id, since the load for the default provider was
                  // built with id null.
                  return request.getCacheKey() == null ? "".equals(((ProviderInfo)this.value).getId()) : ((ProviderInfo)this.value).getId().equals(request.getCacheKey());
               }
            });
            ProviderSelectionFragment.this.updateProviderItem(position);
         }
      }
   };
   private boolean canAskForecast = true;

   /**
    * With initial true the controller's current setting, and its forecast setting if requested,
    * are cleared before the selected id is written to WeatherManager; with false only the write
    * happens.
    */
   private void saveProvider(boolean initial) {
      String selectedId = this.selectedProviderId;
      if (initial) {
         this.locationManager.clearProvider("current");
         if (this.forecastRequested) {
            this.locationManager.clearProvider("forecast");
         }
      }

      WeatherManager.setProviderId("current", selectedId);
   }

   /**
    * An existing current setting in the controller leads to a confirmation prompt and false;
    * otherwise the choice is saved directly and true is returned.
    */
   private boolean maybeConfirmProvider() {
      if (this.locationManager.getSettingValue("current") != null) {
         this.showProviderDialog();
         return false;
      } else {
         this.saveProvider(false);
         return true;
      }
   }

   private void startLoadingProviders() {
      // Skipped while a group is already running, so a second onStart cannot start duplicate
      // loads.
      if (this.loadTask == null) {
         this.loadTask = new TaskGroup();
         HostController.getInstance().getModel().checkThread();

         for(int i = 0; i < this.providers.size(); ++i) {
            ProviderInfo provider = this.providers.get(i);
            String locationId = this.locationManager.getForecastLocation().getId();
            String id = provider.getId();
            // The default provider's empty id becomes null in the request.
            if ("".equals(id)) {
               id = null;
            }

            WeatherRequest request = new WeatherRequest(locationId, "current", id);
            request.clientItem = "tvCurrentProviders";
            WeatherCache cache = WeatherManager.getRepository();
            WeatherRecord record = cache.getOrCreateRecord(request, false);
            // An expired cached record is shown at once, before its fresh load finishes.
            if (record != null && record.isExpired()) {
               this.updateProviderItem(i);
            }

            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.add(this.providerLoadedListener);
            // All tasks run in parallel within the group; each reports through
            // providerLoadedListener and the group through taskFinishListener.
            this.loadTask.add(task, true, "parallel");
         }

         this.loadTask.onFinishSignal.add(this.taskFinishListener);
         this.loadTask.start();
      }
   }

   /**
    * Accepted confirmation: clear-and-save, then pop the settings stack.
    */
   private void onCurrentConfirmed(DialogInterface dialog, int code) {
      this.saveProvider(true);
      this.popSettingsStack();
   }

   /**
    * A declined confirmation still writes the selected id, only without clearing controller
    * settings.
    */
   private void onCurrentDeclined(DialogInterface dialog, int code) {
      this.saveProvider(false);
      this.popSettingsStack();
   }

   private void onForecastConfirmed(DialogInterface dialog, int code) {
      this.forecastRequested = true;
      // The forecast provider is set to the first id checked in shouldAskForecast, then the flow
      // continues as if the prompt had been declined.
      WeatherManager.setProviderId("forecast", "foreca");
      if (this.maybeConfirmProvider()) {
         this.popSettingsStack();
      }

   }

   private void onForecastDeclined(DialogInterface dialog, int code) {
      if (this.maybeConfirmProvider()) {
         this.popSettingsStack();
      }

   }

   private void onForecastDialogCancelled(DialogInterface dialog) {
      this.canAskForecast = true;
   }

   /**
    * True only when prompting is allowed, the selection is one of the two ids checked here, and
    * the forecast provider is not already the first of them.
    */
   private boolean shouldAskForecast() {
      if (!this.canAskForecast) {
         return false;
      } else {
         String selected = this.selectedProviderId;
         if (selected != null && ("foreca".equals(selected) || "foreca-nowcasting".equals(this.selectedProviderId))) {
            String selectedForecastId = WeatherManager.getSelectedProviderId("forecast");
            if ("foreca".equals(selectedForecastId)) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      }
   }

   private void showProviderDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      // Uses selectedIndex, so a click must have set it before this prompt.
      ProviderInfo provider = this.providers.get(this.selectedIndex);
      String message = Localization.format("Do you want to use \"{0}\" for \"{1}\"?", provider.getTitle(), this.locationManager.getCurrentLocation().getName());
      builder.setMessage(message);
      builder.setPositiveButton(Localization.translate("Yes"), (dialog, i) -> {
         this.onCurrentConfirmed(dialog, i);
      });
      builder.setNegativeButton(Localization.translate("No"), (dialog, i) -> {
         this.onCurrentDeclined(dialog, i);
      });
      AlertDialog dialog1 = builder.create();
      dialog1.show();
   }

   private void showForecastDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      String name = WeatherManager.getProviderName("foreca");
      String message = Localization.format("Receive Weather Forecast from \"{0}\" as well?", name);
      builder.setMessage(message);
      builder.setPositiveButton(Localization.translate("Yes"), (dialog, i) -> {
         this.onForecastConfirmed(dialog, i);
      });
      builder.setNegativeButton(Localization.translate("No"), (dialog, i) -> {
         this.onForecastDeclined(dialog, i);
      });
      // Cancelling the prompt without an answer saves nothing.
      builder.setOnCancelListener((dialog) -> {
         this.onForecastDialogCancelled(dialog);
      });
      AlertDialog dialog1 = builder.create();
      dialog1.show();
   }

   /**
    * Builds a replacement action for the provider at index from its cached current-weather record:
    * with data, the description holds the formatted temperature and the icon id is the default
    * icon plus the picker's value for the weather and day or night; without data, a transparent
    * placeholder icon is used.
    */
   private void updateProviderItem(int index) {
      HostController.getInstance().getModel().checkThread();
      ProviderInfo provider = this.providers.get(index);
      GuidedAction action = this.getActions().get(index);
      String summary = "";
      WeatherData data = new WeatherData();
      int iconResId = WidgetIconHelper.INSTANCE.getDefaultIcon();
      WeatherCache cache = WeatherManager.getRepository();
      LocationInfo info = this.locationManager.getForecastLocation();
      String providerId = provider.getId();
      if ("".equals(providerId)) {
         providerId = null;
      }

      WeatherRequest request = new WeatherRequest(info.getId(), "current", providerId);
      WeatherRecord record = cache.getOrCreateRecord(request, false);
      CurrentWeather current;
      if (record != null && record.hasWeatherData) {
         CurrentWeatherRecord weatherRecord = (CurrentWeatherRecord)record;
         current = weatherRecord.getCurrentWeather();
         data.temperature = WeatherFormatter.formatWeatherTemperature(current, false, false);
         iconResId += this.iconPicker.pickForDayTime(current, this.isNightTime);
         summary = WeatherFormatter.formatWeatherTemperature(current, true, false);
      } else {
         iconResId = R.drawable.transparent_rect;
      }

      // The list is copied, the slot replaced and the copy set back so the on-screen list
      // refreshes.
      ArrayList copy = new ArrayList(this.getActions());
      GuidedAction item = new GuidedAction.Builder(this.getActivity()).id(index).title(action.getTitle()).checkSetId(1).description(summary).build();
      if (iconResId > 0) {
         Drawable d = DrawableLoader.getDrawable(this.getActivity(), iconResId);
         // mutate gives this icon its own state, so the filter and partial alpha do not change
         // other drawables loaded from the same resource.
         Drawable icon = d.mutate();
         icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
         icon.setAlpha(204);
         item.setIcon(icon);
      }

      // Keeps the check mark on the selected provider.
      if (provider.getId().equals(this.selectedProviderId)) {
         item.setChecked(true);
      }

      copy.set(index, item);
      this.setActions(copy);
   }

   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title = Localization.translate("Current weather");
      String appName = this.getString(R.string.app_name);
      Drawable icon = DrawableLoader.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
      return new GuidanceStylist.Guidance(title, null, appName, icon);
   }

   @Override
   public void onGuidedActionClicked(GuidedAction action) {
      int index = (int)action.getId();
      ProviderInfo provider = this.providers.get(index);
      String id = provider.getId();
      if ("".equals(id)) {
         id = null;
      }

      this.selectedProviderId = id;
      this.selectedIndex = index;
      super.onGuidedActionClicked(action);
   }

   /**
    * Returns true exactly when a prompt was shown; an unchanged selection, or a change saved
    * without prompting, returns false.
    */
   @Override
   public boolean isAvailable() {
      // Ids are compared by value, so only an unchanged selection skips the prompts.
      if (!Objects.equals(providerIdOrNull(this.initialProviderId), providerIdOrNull(this.selectedProviderId))) {
         if (this.shouldAskForecast()) {
            this.showForecastDialog();
            return true;
         }

         if (!this.maybeConfirmProvider()) {
            return true;
         }
      }

      return false;
   }

   public boolean isNightAt(long moment, LocationInfo info) {
      AstroCalculator helper = this.getTimeHelper();
      helper.setMoment(moment);
      // The sun is below the horizon
      return helper.getSunPosition(info.getGeoInfo()).elevation < 0.0;
   }

   /**
    * Controller, icon picker and night flag are ready before super.onCreate, which builds the
    * actions.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      this.locationManager = new WeatherSettingsController();
      this.locationManager.reloadLocation();
      this.iconPicker = new WeatherIconPicker();
      long now = TimeUtils.getCurrentTime();
      LocationInfo info = this.locationManager.getForecastLocation();
      this.isNightTime = this.isNightAt(now, info);
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onStart() {
      super.onStart();
      this.stopped = false;
      // Loading starts after stopped is cleared, so results from this round are applied.
      this.startLoadingProviders();
   }

   @Override
   public void onStop() {
      String value = providerIdOrNull(this.initialProviderId);
      String selectedId = providerIdOrNull(this.selectedProviderId);
      // Compared by value, so only a changed id is saved on stop.
      if (!Objects.equals(value, selectedId)) {
         WeatherManager.setProviderId("current", selectedId);
         this.locationManager.applyChanges();
      }

      // Cancelling the group and setting stopped keep pending loads from touching the actions
      // after the screen stops.
      TaskGroup task = this.loadTask;
      if (task != null) {
         task.cancel();
         this.loadTask = null;
      }

      this.stopped = true;
      super.onStop();
   }

   /**
    * Created lazily on first use and reused afterwards.
    */
   public AstroCalculator getTimeHelper() {
      if (this.timeHelper == null) {
         this.timeHelper = new AstroCalculator();
      }

      return this.timeHelper;
   }

   @Override
   public void onCreateActions(List<GuidedAction> actions, Bundle bundle) {
      List<ProviderInfo> providers = WeatherProviderListController.getProviderItems();
      String initialProviderId = WeatherManager.getSelectedProviderId("current");
      if (initialProviderId == null) {
         initialProviderId = "";
      }

      for(int i = 0; i < providers.size(); ++i) {
         ProviderInfo provider = providers.get(i);
         // A summary is appended to the title, e.g. title T and summary S give T ( S ).
         String description = provider.getSummary() == null ? "" : " ( " + provider.getSummary().toString() + " )";
         String title = provider.getTitle() + description;
         // Every item starts with the progress icon and an empty description until
         // updateProviderItem fills them.
         Drawable icon = DrawableLoader.getDrawable(this.getActivity(), R.drawable.progress_drawable);
         GuidedAction.Builder builder = new GuidedAction.Builder(this.getActivity()).id(i).title(title).checkSetId(1).description("");
         GuidedAction item = builder.build();
         // The stored id, with null turned into an empty string, marks the initial selection; the
         // fields are only set on a match.
         if (provider.getId().equals(initialProviderId)) {
            this.initialProviderId = initialProviderId;
            this.selectedProviderId = initialProviderId;
            this.selectedIndex = i;
            item.setChecked(true);
         }

         item.setIcon(icon);
         actions.add(item);
      }

      this.providers = providers;
      super.onCreateActions(actions, bundle);
   }
}
