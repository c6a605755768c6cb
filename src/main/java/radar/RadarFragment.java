/*
 * Runs a radar map screen: it reads location, API and server settings from the fragment intent,
 * builds the map, legend and time controls, and creates a TileOverlayController once the map
 * reports ready. doCreateView sets up views and the WeatherCellsController, onStart starts the
 * async map load, and onMapReady wires the overlay controller's events to this fragment's
 * handlers. The first loaded event that carries two or more time moments binds the timeline,
 * selects the location and starts weather loading. From then on, user seeks set the controller's
 * current time, controller index events move the seek bar, and the time badge follows progress.
 * The destroyed flag, set in onDestroyView, stops late callbacks and the debug stats polling
 * loops.
 */
package radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.alarms.DensityUtils;
import app.auth.Credentials;
import app.config.AppRegistry;
import app.config.TrialState;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.context.ForecaRequestFactory;
import app.core.HostController;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.device2.PairJoiner;
import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationManager2;
import app.log.DebugLog;
import app.map.TileScreenBounds;
import app.map2.LatLng;
import app.map2.LatLngBounds2;
import app.map2.MapProjection;
import app.map2.MapView;
import app.map2.MarkerOptions2;
import app.map2.ScreenPoint;
import radar.LocationCategory;
import radar.ProviderType;
import app.radar.StateTileParams;
import radar.TileOverlayController;
import app.radar.TileTypeParserKt;
import app.radar.TimeMoment;
import app.storage.AppGlobals;
import app.upsell.StoreLauncher;
import viewutil.ViewUtilKt;
import app.util.view.ViewKt;

import api.ForecaAuthenticator;
import api.ForecaSession;
import api.ForecaWebClient;

import base.BaseFragment;

import drawable.CheckerboardDrawable;

import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;

import app.io.StreamUtils;

import timeline.TimeValue;

import kotlin.Unit;

import ui.ViewHelper;

import rs.lib.mp.event.EventListener;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

import util.ResourceUtils;

import util.collect.CollectionUtils;

import kotlin.jvm.functions.Function1;

import app.tile.TileRenderState;

import yo.lib.utils.GsonUtils;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.WeatherCellsBar;
import yo.radar.weathercells.WeatherCellsController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RadarFragment extends BaseFragment {
   private boolean isLandscape;
   private MapView map;
   private View touchInterceptor;
   private MapTouchInterceptView touchInterceptView;
   private View legendView;
   private TextView memInfoView;
   private TextView tileInfoView;
   /**
    * Set from the extra_base_url intent extra; passed both to Credentials and to the web client
    * built in onMapReady.
    */
   private String baseUrl = null;
   /**
    * Defaults to 1 and is overwritten from extra_api in doCreateView before the overlay controller
    * reads it.
    */
   private int apiVersion = 1;
   /**
    * Drives the once-a-second memory and tile stats loops, which are started only in debug mode.
    */
   private final Handler handler = new Handler();
   /**
    * Resolved location id from the intent; onMapReady does not use it, and tileStateListener
    * selects it in a new LocationController once the timeline is bound.
    */
   private String locationId;
   /**
    * Replaced in doCreateView by the parsed extra_loc_cat value, or by the parsed UNITED_STATES
    * key when that extra is absent.
    */
   private LocationCategory locationCat = LocationCategory.UNITED_STATES;
   private WeatherCellsController radarController;
   private RadarTimeControlBar timeControlBar;
   private TextView timeBadge;
   private MapProjection mapProjection;
   private TileOverlayController tileOverlayController;
   /**
    * Set by the tile hit tester when a touch lands on a tile in error state; consumed and cleared
    * by onInterceptedTileTouch.
    */
   private StateTileParams interceptedTile;
   /**
    * Set in onDestroyView; checked by the stats loops and the progress setters so callbacks that
    * arrive late do nothing.
    */
   private boolean destroyed;
   private RadarPlayButton topPlayButton;
   /**
    * Starts as the top button; setupControls swaps in the control bar's button when play is shown
    * in landscape.
    */
   private RadarPlayButton playButton;
   /**
    * Only when true does onMapReady install the local session provider on the web client.
    */
   private boolean useAuthentication = false;
   /**
    * Set at the end of a successful onMapReady and cleared in onDestroyView; onStart loads the map
    * only while it is false.
    */
   private boolean mapReady;
   /**
    * Guards tileStateListener so the timeline is bound once per overlay controller; reset in
    * onMapReady before loadedEvent is subscribed.
    */
   private boolean timelineBound;

   public RadarFragment() {
      // With retention off, a configuration change builds a new instance, so isLandscape and the
      // views are worked out again in doCreateView.
      this.setRetainInstance(false);
      this.setName("RadarFragment");
   }

   /**
    * Precondition: interceptedTile is non-null, set by the hit tester on the same gesture. The raw
    * touch point is checked again against the tile's screen rectangle, and the tap is forwarded
    * only if it is still inside. The field is cleared either way, so each intercepted touch yields
    * at most one tap.
    */
   private void onInterceptedTileTouch(MotionEvent event) {
      if (TileScreenBounds.INSTANCE.toScreenRect(this.mapProjection, this.interceptedTile.getBaseTileParams()).contains(event.getRawX(), event.getRawY())) {
         this.tileOverlayController.onTileTapped(this.interceptedTile);
      }

      this.interceptedTile = null;
   }

   private void showNetworkError() {
      Toast toast = Toast.makeText(this.getActivity(), Localization.translate("Network error"), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
   }

   /**
    * The early return covers the fragment being detached, since the Toast and resource lookups
    * need the activity.
    */
   private void onLoadingError(Object event) {
      if (this.getActivity() == null) {
         return;
      }

      this.setLoading(false);
      this.timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR);
      // Posting to the bar puts the toast after the current event dispatch, once the seek bar
      // already shows its error state.
      timeControlBar.post(() -> this.showNetworkError());
   }

   private void onLoadingStarted(String providerName) {
      DebugLog.logDebug("YoRadar::RadarFragment", "onLoadingStarted: %s", providerName);
      this.setLoading(true);
   }

   private void onLoadingFinished(Object event) {
      DebugLog.logDebug("YoRadar::RadarFragment", "onLoadingFinished");
      this.setLoading(false);
   }

   private void onResetTilesClick(View it) {
      this.tileOverlayController.resetTiles();
   }

   private void onShowDebugTilesClick(View it) {
      this.tileOverlayController.toggleDebugTiles();
   }

   private void onZoomInClick(View it) {
      this.tileOverlayController.zoomIn();
   }

   private void onZoomOutClick(View it) {
      this.tileOverlayController.zoomOut();
   }

   /**
    * Called on every loadedEvent of the overlay controller, but does its work only the first time
    * at least two time moments exist.
    */
   private final EventListener<Object> tileStateListener = new EventListener<Object>() {
      // Returns null as Unit so it can serve as a Kotlin callback; static because it only needs
      // the seek bar it is given.
      private static Unit showLoadingWeather(TimeLineSeekBar timeLineSeekBar) {
         timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING_WEATHER);
         return null;
      }

      private Unit showErrorLoadingWeather() {
         timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER);
         return null;
      }

      private void onWeatherLoaded(TimeLineSeekBar timeLineBar, Boolean ready) {
         // The ready value is already true when this listener runs (setting it again re-entered
         // this listener); the spinner is cleared as in the already-ready branch below.
         setLoading(false);
         timeLineBar.setState(TimeLineSeekBar.State.LOADED);
      }

      @Override
      public void onEvent(Object event) {
         // If onDestroyView has already nulled the controller, the error is reported through Log2
         // together with the isMain flag, and the event is ignored.
         Assertions.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
         if (tileOverlayController == null) {
            String msg = String.format("%s, isMain=%b", "myTileOverlayController is null already", AppContext.getInstance().isMain());
            Log2.e(new IllegalStateException(msg));
            return;
         }

         // A single moment cannot form a timeline: setupTimeline divides each index by size - 1,
         // and with one moment that is 0 / 0, which gives NaN. The flag is set before any work, so
         // a second loaded event during binding returns here.
         if (tileOverlayController.getTimeMoments().size() <= 1 || timelineBound) {
            return;
         }
         timelineBound = true;

         // The location controller has to be attached before bindTimeline, because bindTimeline
         // and setupTimeline read its current time offset.
         LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
         LocationController myLocationController = new LocationController(locationManager, "radar");
         myLocationController.selectLocation(locationId);
         radarController.location = myLocationController;
         bindTimeline();
         syncControlWrapperHeight();
         TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
         // The load-started hook is installed before loadWeather so the seek bar switches to its
         // loading state for this first load.
         radarController.setOnLoadStarted(() -> showLoadingWeather(timeLineSeekBar) );
         radarController.loadWeather();
         playButton.enable();
         var self = this;
         radarController.setOnLoadFailed(() -> self.showErrorLoadingWeather());
         // When weather is not ready yet, a ready-state callback finishes the spinner and seek bar
         // update later; otherwise the spinner is cleared now.
         if (!((Boolean)radarController.getReadyState().getValue())) {
            radarController.getReadyState().addCallback(b1 -> self.onWeatherLoaded(timeLineSeekBar, b1));
         } else {
            setLoading(false);
         }

      }
   };

   /**
    * Returns null to satisfy the Kotlin zoom listener type; the toast appears only when the
    * zoomToasts debug flag is set.
    */
   private Unit onZoomChanged(Integer zoom) {
      if (DebugFlags.zoomToasts) {
         Toast.makeText(this.getActivity(), "Zoom changed to " + zoom.toString(), 0).show();
      }

      return null;
   }

   /**
    * Fired by the overlay controller, for example during playback; moving the seek bar then
    * reaches onProgressChanged with fromUser false.
    */
   private void onTimeIndexRequested(Integer index) {
      this.setTimeProgress(index);
   }

   /**
    * The null check skips the play button reset if the controls have not been set up yet.
    */
   private void onTimelineReset(Object event) {
      this.hideTimeBadge();
      if (this.timeControlBar != null) {
         this.playButton.setActionState(0);
      }

   }

   /**
    * Redraws the badge for whatever position the seek bar currently shows.
    */
   private void onProgressUpdated(Object event) {
      this.updateTimeBadge(this.timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress());
   }


   private void onTest1Click(View it) {
      this.tileOverlayController.debugOptions.showTileDebug = false;
   }

   private void onDumpStateClick(View it) {
      this.tileOverlayController.dump();
   }

   /**
    * Re-entry point of the memory stats loop; once destroyed, no new post is made and the loop
    * ends.
    */
   private void scheduleMemoryStats() {
      if (this.destroyed) {
         return;
      }

      this.updateMemoryStats();
   }

   /**
    * Same pattern as scheduleMemoryStats, for the tile stats loop.
    */
   private void scheduleTileStats () {
      if (this.destroyed) {
         return;
      }

      this.updateTileStats();
   }

   /**
    * Reverses the array in place, and only under an RTL layout. With 10 colors it swaps indices
    * 0..4 with 9..5; with 2 colors it swaps once. Callers pass arrays built fresh on each call, so
    * the reversal is never applied twice to the same data.
    */
   private void reverseIfRtl(int[] colors) {
      if (this.getResources().getBoolean(yo.app.R.bool.is_rtl)) {
         for(int i = 0; i < colors.length / 2; ++i) {
            int t = colors[colors.length - 1 - i];
            colors[colors.length - 1 - i] = colors[i];
            colors[i] = t;
         }
      }

   }

   /**
    * Shows or hides the spinner and re-tints it on every call. The horizontal progress section
    * gets the translucent grey background when the trial state is locked, and color 0 (fully
    * transparent) otherwise.
    */
   private void setLoading(boolean value) {
      ProgressBar bar = (ProgressBar)this.findView(yo.app.R.id.progress_bar);
      ViewUtilKt.tintProgressBar(bar, yo.app.R.color.radar_progress_color);
      ViewKt.setVisibleOrGone(bar, value);
      FragmentActivity activity = this.getActivity();
      View progressSectionView = this.findView(yo.app.R.id.horizontal_progress_section);
      TrialState state = AppRegistry.INSTANCE.getTrialState();
      int color = (state.isLocked()) ? ResourceUtils.getColor(activity, yo.app.R.color.radar_grey_transparent) : 0;
      progressSectionView.setBackgroundColor(color);
   }

   /**
    * Builds the three legend sections (rain, sleet, snow). Each image gets a left-to-right
    * gradient of its colors with rounded corners. On tablets the second image is sized to its
    * title: a measured title of 200 px with a 16 px margin gives 168 px, unless 60 dp converts to
    * more.
    */
   private void setupLegend(View legendView) {
      int[] sectionIds = new int[]{yo.app.R.id.section_1, yo.app.R.id.section_2, yo.app.R.id.section_3};
      // Gradient stops for the three sections, in the same order as sectionIds and labels: ten
      // stops for the first section and two for each of the others.
      int[][] colors = new int[][]{{-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628}, {-14114, -7599511}, {-12783366, -16449451}};
      String[] labels = new String[]{Localization.translate("Rain"), Localization.translate("Sleet"), Localization.translate("Snow")};

      for(int i = 0; i < sectionIds.length; ++i) {
         View view = legendView.findViewById(sectionIds[i]);
         View imageView = view.findViewById(yo.app.R.id.image);
         int[] sectionColors = colors[i];
         this.reverseIfRtl(sectionColors);
         GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sectionColors);
         int radius = this.getResources().getDimensionPixelSize(yo.app.R.dimen.radar_legend_corner_radius);
         drawable.setCornerRadius(radius);
         imageView.setBackground(drawable);
         TextView titleView = (TextView)view.findViewById(yo.app.R.id.title);
         titleView.setText(labels[i]);
         if (i == 1 && DeviceInfo.isTablet) {
            // Measuring with 0, 0 (unspecified specs) gives the title's natural width before the
            // layout pass runs.
            titleView.measure(0, 0);
            int width = titleView.getMeasuredWidth();
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int margin = this.getResources().getDimensionPixelSize(yo.app.R.dimen.base_content_margin);
            params.width = Math.max(DensityUtils.dpToPx(this.getActivity(), 60), width - 2 * margin);
            imageView.setLayoutParams(params);
         }
      }

   }

   /**
    * The drawable is copied through its constant state and mutated, so setting a color does not
    * change other users of the same resource. If the copy is not a GradientDrawable, the view
    * keeps its current background.
    */
   private static void tintDrawable(View view, Drawable drawable, int color) {
      Drawable copy = drawable.getConstantState().newDrawable().mutate();
      if (copy instanceof GradientDrawable) {
         GradientDrawable gradientDrawable = (GradientDrawable) copy;
         gradientDrawable.setColor(color);
         view.setBackground(gradientDrawable);
      }
   }

   // Shows an error dialog when the map service is missing, but still lets the map load.
   private boolean checkMapService() {
      if (!this.map.isMapServiceAvailable()) {
         this.map.showErrorDialog();
         return true;
      } else {
         return true;
      }
   }

   /**
    * Makes the touch interceptor as tall as control_wrapper currently is. This needs a completed
    * layout, so it runs only after the timeline is bound in tileStateListener.
    */
   private void syncControlWrapperHeight() {
      View controlWrapper = this.findView(yo.app.R.id.control_wrapper);
      ViewGroup.LayoutParams layoutParams = this.touchInterceptor.getLayoutParams();
      layoutParams.height = controlWrapper.getHeight();
      this.touchInterceptor.setLayoutParams(layoutParams);
      if (this.isLandscape) {
         this.legendView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Divides byte counts by 1048576 (2^20) using integer division, so 268435456 bytes shows as
    * 256MB. It then reposts itself through scheduleMemoryStats every 1000 ms.
    */
   private void updateMemoryStats() {
      String stats = "Memmory stats.\nTotal: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB\nConsumed: "
              + Runtime.getRuntime().totalMemory() / 1048576L + "MB\nAcme support team.";
      this.memInfoView.setText(stats);
      this.handler.postDelayed(() -> this.scheduleMemoryStats(), 1000L);
   }

   /**
    * Reports zero counts while no overlay controller exists, which is the case before the map is
    * ready and after onDestroyView.
    */
   private void updateTileStats() {
      TileOverlayController controller = this.tileOverlayController;
      int tileCount = controller == null ? 0 : controller.getTileCount();
      TileOverlayController requestController = this.tileOverlayController;
      String stats = "Tiles stats.\ntotal count: " + tileCount + "\nrequest count: " + (requestController != null ? requestController.getRequestCount() : 0);
      this.tileInfoView.setText(stats);
      this.handler.postDelayed(() -> this.scheduleTileStats(), 1000L);
   }

   /**
    * Reads the bundled capabilities JSON asset, decodes it with the platform default charset and
    * parses it with Gson. The stream is closed by try-with-resources. An IOException is rethrown
    * as an Error, so a missing or unreadable asset is not recovered here.
    */
   private CapabilitiesData loadCapabilities() {
      try (InputStream stream = this.getActivity().getAssets().open("radar/capabilities_response.json")) {
         byte[] bytes = StreamUtils.readBytes(stream);
         String json = new String(bytes);
         CapabilitiesData data = GsonUtils.fromJson(json, CapabilitiesData.class);
         return data;
      } catch (IOException e) {
         throw new Error(e);
      }
   }

   /**
    * Must run after radarController.location is set and after setupControls has chosen playButton,
    * because the play and pause callbacks attach to that button. The final requestLayout makes the
    * wrapper measure again once the weather cells bar is laid out.
    */
   private void bindTimeline() {
      TimeLineSeekBar timeLineSeekBar = this.timeControlBar.getTimeLineSeekBar();
      timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED);
      // The scale is the selected location's offset from UTC in hours, the same offset used for
      // the timeline labels.
      timeLineSeekBar.scale = this.radarController.location.getCurrentInfo().getTimeOffsetHours();
      this.setupTimeline();
      RadarFragment self = this;
      this.playButton.playSignal.addCallback(o -> self.onPlayRequested(o));
      this.playButton.pauseSignal.addCallback(o -> self.onPauseRequested(o));
      WeatherCellsBar weatherCellsBar = timeLineSeekBar.getWeatherCellsBar();
      this.radarController.applyBarLayout(weatherCellsBar);
      this.findView(yo.app.R.id.control_wrapper).requestLayout();
   }

   private void hideTimeBadge() {
      if (this.timeBadge.getVisibility() == View.VISIBLE) {
         ViewHelper.hide(this.timeBadge);
      }
   }

   /**
    * Returns early when there are no moments. The seek bar max is size - 1, and each moment's
    * position is index / (size - 1): five moments give 0, 0.25, 0.5, 0.75 and 1. Now moments are
    * labelled LIVE, the rest by their local time at the location's offset, and progress starts at
    * the now moment.
    */
   private void setupTimeline() {
      TimeLineSeekBar timeLineSeekBar = this.timeControlBar.getTimeLineSeekBar();
      List<TimeMoment> moments = this.tileOverlayController.getTimeMoments();
      if (moments.isEmpty()) {
         return;
      }
      String liveLabel = Localization.translate("LIVE");
      int liveIndex = CollectionUtils.indexOf(moments, new CollectionUtils.Predicate<TimeMoment>() {
         @Override
         protected boolean matches() {
            return getValue().isNow;
         }
      });

      timeLineSeekBar.setMax(moments.size() - 1);

      List<TimeValue> values = new ArrayList<>();
      CollectionUtils.forEach(moments, new CollectionUtils.IndexedRunnable<TimeMoment>() {
         @Override
         public void run() {
            String label = item.isNow ? liveLabel : TimeLineSeekBar.formatTime(TimeUtils.toLocalMillis(item.getEpochMillis(), radarController.location.getCurrentInfo().getTimeOffsetHours()));
            float position = (float)index / (moments.size() - 1);
            values.add(new TimeValue(label, item.isNow, item.getEpochMillis(), position));
         }
      });

      timeLineSeekBar.setValues(values);
      timeLineSeekBar.setProgress(liveIndex);
      timeLineSeekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
         // Starts at 0, so progress events that repeat the last value are dropped, and that
         // includes a first report of 0.
         private int lastProgress;

         @Override
         public void onStartTrackingTouch2(SeekBar seekBar) {
            RadarFragment.this.onStartTrackingTouch(seekBar);
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (this.lastProgress == progress) {
               return;
            }
            this.lastProgress = progress;
            RadarFragment.this.onProgressChanged(seekBar, progress, fromUser);
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            RadarFragment.this.onStopTrackingTouch(seekBar);
         }
      });
   }


   /**
    * Chooses the badge by orientation and hands the weather cells bar to radarController. Play
    * sits in the control bar only in landscape when debug mode or the locked trial state applies;
    * the top button is shown only in portrait under the same condition. The retry events are
    * routed to a tile reload and a weather reload.
    */
   private void setupControls() {
      this.timeControlBar = (RadarTimeControlBar) this.findView(yo.app.R.id.control_bar);
      View view = this.findView(yo.app.R.id.bottom_section);
      view.setVisibility(View.VISIBLE);
      this.timeBadge = (TextView) this.findView(yo.app.R.id.portrait_time_badge);
      if (this.isLandscape) {
         this.timeBadge = (TextView) this.findView(yo.app.R.id.landscape_time_badge);
      }

      TimeLineSeekBar timeLineSeekBar = this.timeControlBar.getTimeLineSeekBar();
      this.radarController.weatherCellsBar = timeLineSeekBar.getWeatherCellsBar();
      TrialState trialState = AppRegistry.INSTANCE.getTrialState();
      boolean visible = DebugFlags.debugMode || trialState.isLocked();
      final boolean shouldShowPlay = visible && this.isLandscape;
      this.timeControlBar.setPlayVisible(shouldShowPlay);
      if (shouldShowPlay) {
         this.playButton = this.timeControlBar.getPlayButton();
      }

      // isLandscape ^ true is the same as !isLandscape.
      this.topPlayButton.setVisibility(this.isLandscape ^ true && visible ? View.VISIBLE : View.GONE);
      RadarFragment self = this;
      // The demo cells are filled after layout, once the bar has a size to lay them out in.
      ViewKt.runAfterLayout(view, () -> self.refreshWeatherCells(timeLineSeekBar) );
      DebugLog.logDebug("YoRadar::RadarFragment", "onRetry");
      timeLineSeekBar.retryEvent.addCallback(o -> self.onRetryRequested(o));
      timeLineSeekBar.weatherRetryEvent.addCallback(o -> self.onTimelineSync(o));
   }

   /**
    * Compares raw screen coordinates with the button's global visible rectangle, which uses the
    * same screen frame.
    */
   private boolean isTouchOutsidePlayButton(MotionEvent event) {
      Rect buttonRect = new Rect();
      this.playButton.getGlobalVisibleRect(buttonRect);
      return !buttonRect.contains((int) event.getRawX(), (int) event.getRawY());
   }

   private void onBuyClick(View view) {
      StoreLauncher.launchStore(this.getActivity(), 3);
   }

   /**
    * The boolean payload is ignored; the map instance held in the field is handed on.
    */
   private void onMapReadyEvent(Boolean ready) {
      this.onMapReady(this.map);
   }

   private void onPlayRequested(Object event) {
      this.tileOverlayController.play();
   }

   private void onPauseRequested(Object event) {
      this.tileOverlayController.pause();
   }

   /**
    * Returns null as Unit because runAfterLayout takes a Kotlin function.
    */
   private Unit refreshWeatherCells(TimeLineSeekBar timeLineSeekBar) {
      WeatherCellsBar bar = timeLineSeekBar.getWeatherCellsBar();
      this.radarController.applyBarLayout(bar);
      bar.fillDemoCells();
      return null;
   }

   private void onRetryRequested(Object event) {
      this.tileOverlayController.retryLoad();
   }

   private void onTimelineSync(Object event) {
      this.radarController.loadWeather();
   }

   /**
    * Without a fragment intent it returns before any tile controller is built, so no radar loads
    * and mapReady stays false. Otherwise the camera is centered on the intent's coordinates, or
    * the built-in defaults, at zoom 6, and a marker is placed there. The overlay controller is
    * then built on a request factory wrapping the web client.
    */
   public void onMapReady(MapView map) {
      this.map = map;
      this.map.getUISettings().setZoomControlsEnabled(false);
      this.mapProjection = this.map.getMapProjection();
      if (this.getResources().getBoolean(yo.app.R.bool.isNightMode)) {
         this.map.loadStyle(yo.app.R.raw.mapstyle_night);
      }

      if (this.getFragmentIntent() == null) {
         return;
      }

      double lat = this.getFragmentIntent().getDoubleExtra("extra_lat", 40.705311);
      double lng = this.getFragmentIntent().getDoubleExtra("extra_long", -74.2581954);
      LatLng center = new LatLng(lat, lng);
      this.map.moveCamera(center, 6);
      DebugLog.logDebug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", this.locationCat);
      this.mapReady = true;
      LatLng locationPos = new LatLng(center.getLatitude(), center.getLongitude());
      MarkerOptions2 locationMarker = new MarkerOptions2(yo.app.R.drawable.ic_map_marker_blue, locationPos, 0.9F);
      this.map.addMarkerFromResource(locationMarker);
      ForecaWebClient forecaWebClient = new ForecaWebClient(this.baseUrl);
      if (this.useAuthentication) {
        // Local session stub: random token and the bundled capabilities response.
        forecaWebClient.setAuthProvider(new ForecaSession() {
          @Override
          public AuthenticationData getAuthentication() {
            // A fresh random token and the current wall-clock time are produced on every call, so
            // each authentication returns a different token.
            AuthenticationData auth = new AuthenticationData();
            auth.accessToken = UUID.randomUUID().toString();
            auth.expiresIn = 86400;
            auth.timestamp = System.currentTimeMillis();
            return auth;
          }

          @Override
          public CapabilitiesData getCapabilities() {
            return RadarFragment.this.loadCapabilities();
          }
        });
      }

      ForecaAuthenticator forecaAuthenticator = new ForecaAuthenticator(forecaWebClient);
      ForecaRequestFactory forecaRequestFactory = new ForecaRequestFactory(forecaAuthenticator, this.map.getApplyTransparencyToTiles());
      boolean disableTransition = DebugFlags.zoomToasts;
      // Takes the map, location category, API version and request factory; its events are
      // subscribed just below, before retryLoad starts the first load.
      this.tileOverlayController = new TileOverlayController(this.map, this.locationCat, this.apiVersion, forecaRequestFactory);
      this.tileOverlayController.setNormalIcon(CheckerboardDrawable.renderIcon(this.requireActivity(), false));
      this.tileOverlayController.setHighlightIcon(CheckerboardDrawable.renderIcon(this.requireActivity(), true));
      RadarFragment self = this;
      this.tileOverlayController.timeIndexEvent.addCallback(i -> self.onTimeIndexRequested(i));
      this.tileOverlayController.timelineResetEvent.addCallback(e -> self.onTimelineReset(e));
      this.tileOverlayController.progressEvent.addCallback(e -> self.onProgressUpdated(e));
      this.tileOverlayController.setZoomListener(zoom  -> self.onZoomChanged(zoom));
      // Converts the touch from view coordinates to a LatLng and looks up the tile there within
      // the visible bounds. It claims the touch only for a tile in STATE_ERROR whose screen
      // rectangle contains the raw point, and stores that tile for the later click. The Point is
      // reused across calls.
      this.touchInterceptView.tileHitTester = new Function1<MotionEvent, Boolean>() {
        private final Point point = new Point();

        @Override
        public Boolean invoke(MotionEvent event) {
          this.point.set(Math.round(event.getX()), Math.round(event.getY()));
          LatLng latLng = RadarFragment.this.mapProjection.fromScreenLocation(new ScreenPoint(this.point.x, this.point.y));
          LatLngBounds2 mapBounds = RadarFragment.this.map.getVisibleRegion().getBounds();
          StateTileParams tile = RadarFragment.this.tileOverlayController.getTileAt(latLng, mapBounds);
          if (tile != null && tile.getState() == TileRenderState.STATE_ERROR) {
             DebugLog.logVerbose("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}");
             if (!TileScreenBounds.INSTANCE.toScreenRect(RadarFragment.this.mapProjection, tile.getBaseTileParams()).contains(event.getRawX(), event.getRawY())) {
                return false;
             } else {
                RadarFragment.this.interceptedTile = tile;
                DebugLog.logVerbose("YoRadar::RadarFragment", "intercepting tile touch");
                return true;
             }

          } else {
             return false;
          }
        }
      };
      this.touchInterceptView.clickSignal.addCallback(event -> self.onInterceptedTileTouch(event));
      this.tileOverlayController.loadingErrorEvent.addCallback(e -> self.onLoadingError(e));
      this.tileOverlayController.loadingStartedEvent.addCallback(s -> self.onLoadingStarted(s));
      this.tileOverlayController.loadingFinishedEvent.addCallback(e -> self.onLoadingFinished(e));
      // Reset so that the first loaded event of this new controller binds the timeline.
      this.timelineBound = false;
      // A named listener, so onDestroyView can remove it before disposing the controller.
      this.tileOverlayController.loadedEvent.addListener(this.tileStateListener);
      this.tileOverlayController.getTileUpdateEvent().addListener(new EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
            }
      });
      this.tileOverlayController.getTileErrorEvent().addListener(new EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
            }
      });
      // Starts the first tile load only after every listener is in place, so no early loading or
      // error events are missed.
      this.tileOverlayController.retryLoad();
      // Shared with the weather cells controller, which holds the same instance.
      this.radarController.overlayController = this.tileOverlayController;
      this.findView(yo.app.R.id.reset_tiles).setOnClickListener(view -> self.onResetTilesClick(view));
      this.findView(yo.app.R.id.show_debug_tiles).setOnClickListener(view -> self.onShowDebugTilesClick(view));
      this.findView(yo.app.R.id.zoom_in).setOnClickListener(view -> self.onZoomInClick(view));
      this.findView(yo.app.R.id.zoom_out).setOnClickListener(view -> self.onZoomOutClick(view));
      this.findView(yo.app.R.id.test1).setOnClickListener(view -> self.onTest1Click(view));
      this.findView(yo.app.R.id.dump_state).setOnClickListener(view -> self.onDumpStateClick(view));

   }

   /**
    * Ignored once destroyed or before setupControls has assigned the control bar.
    */
   public void setTimeProgress(int value) {
      if (this.destroyed) {
         return;
      }

      RadarTimeControlBar timeBar = this.timeControlBar;
      if (timeBar != null) {
         timeBar.getTimeLineSeekBar().setProgress(value);
      }

   }

   /**
    * A change made by the user sets the controller's current time to the moment at that index and
    * resets the play button to state 0. The badge is updated when the controller is seekable or
    * the change came from the user. A programmatic change on a controller that is not seekable
    * leaves the badge as it is.
    */
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (this.destroyed) {
         return;
      }
      if (fromUser) {
         List<TimeMoment> moments = this.tileOverlayController.getTimeMoments();
         TimeMoment moment = moments.get(progress);
         this.tileOverlayController.setCurrentTime(moment);
         this.playButton.setActionState(0);
      }

      TileOverlayController controller = this.tileOverlayController;
      if (controller == null) {
         return;
      }
      
      boolean seekable = controller.isSeekable() ? true : fromUser;
      if (seekable) {
         this.updateTimeBadge(progress);
      }
   }

   /**
    * Formats the moment in the location's local time. A now moment reads LIVE unless the provider
    * is NWS_RADAR, which keeps the clock time. The badge is made visible here and hidden again by
    * hideTimeBadge.
    */
   private void updateTimeBadge(int progress) {
      List<TimeMoment> moments = this.tileOverlayController.getTimeMoments();
      TimeMoment moment = moments.get(progress);
      String timeLabel = TimeLineSeekBar.formatTime(TimeUtils.toLocalMillis(moment.getEpochMillis(), this.radarController.location.getCurrentInfo().getTimeOffsetHours()));
      if (this.tileOverlayController.getProvider() != ProviderType.NWS_RADAR && moment.isNow) {
         timeLabel = Localization.translate("LIVE");
      }
      this.timeBadge.setText(timeLabel);
      this.timeBadge.setVisibility(View.VISIBLE);
   }


   /**
    * beginSeek and endSeek bracket one drag on the seek bar.
    */
   public void onStartTrackingTouch(SeekBar seekBar) {
      DebugLog.logDebug("YoRadar::RadarFragment", "onStartTackingTouch");
      this.tileOverlayController.beginSeek();
   }

   public void onStopTrackingTouch(SeekBar seekBar) {
      DebugLog.logDebug("YoRadar::RadarFragment", "onStopTrackingTouch");
      this.hideTimeBadge();
      this.tileOverlayController.endSeek();
   }
   /**
    * Order matters here: intent values and the orientation come first, radarController must exist
    * before setupControls assigns its bar, playButton must be assigned before setupControls may
    * replace it, and timeBadge, chosen in setupControls, is tinted afterwards. The play button
    * stays disabled until tileStateListener enables it.
    */
   @Override
   public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.apiVersion = this.getFragmentIntent().getIntExtra("extra_api", 1);
      this.locationId = this.getFragmentIntent().getStringExtra("extra_resolved_location_id");
      this.baseUrl = this.getFragmentIntent().getStringExtra("extra_base_url");
      String authRequestUrl = this.getFragmentIntent().getStringExtra("extra_network_id");
      String authClientVersion = this.getFragmentIntent().getStringExtra("extra_content_provider_id");
      Credentials.INSTANCE.setCredentials(this.baseUrl, authRequestUrl, authClientVersion);
      this.isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      this.radarController = new WeatherCellsController();
      this.radarController.setHasActionButton(this.isLandscape);
      // A missing extra falls back to the UNITED_STATES key, which then goes through the same
      // parser as a supplied value.
      String locationCatTypeString = this.getFragmentIntent().hasExtra("extra_loc_cat") ? this.getFragmentIntent().getStringExtra("extra_loc_cat") : LocationCategory.UNITED_STATES.getKey();
      this.locationCat = TileTypeParserKt.parseTileType(locationCatTypeString);
      Log2.d(PairJoiner.joinPairs("radarApi=", Integer.toString(this.apiVersion), "locationCat=", locationCatTypeString, "locationId=", this.locationId));
      Button buyButton = (Button) this.findView(yo.app.R.id.buy_button);
      TrialState trialState = AppRegistry.INSTANCE.getTrialState();
      // The buy button is shown only while the trial state is not locked.
      if (!trialState.isLocked()) {
         buyButton.setText(Localization.translate("Get Full Version"));
         buyButton.setVisibility(View.VISIBLE);
         RadarFragment self = this;
         buyButton.setOnClickListener(view -> self.onBuyClick(view));
      }

      FragmentActivity context = this.getActivity();
      this.map = AppGlobals.INSTANCE.getMapFactory().createScreen(this.requireActivity());
      // Hosts the map in the R.id.map container; the ready signal later arrives through
      // onMapReadyEvent.
      this.map.createMapFragment(yo.app.R.id.map);
      RadarFragment self = this;
      this.map.getOnMapReady().addListener(b1 -> self.onMapReadyEvent(b1));
      this.touchInterceptView = (MapTouchInterceptView)this.findView(yo.app.R.id.map_toch_intercept_view);
      DebugLog.debugEnabled = true;
      DebugLog.verboseEnabled = DebugFlags.debugMode;
      DebugLog.logDebug("YoRadar::RadarFragment", "onCreate: api url: %s", this.baseUrl);
      // Debug mode shows the stats panel and starts both one-second polling loops.
      if (DebugFlags.debugMode) {
         this.findView(yo.app.R.id.debug_info).setVisibility(View.VISIBLE);
         this.memInfoView = (TextView)this.findView(yo.app.R.id.tv_meminfo);
         this.updateMemoryStats();
         this.tileInfoView = (TextView)this.findView(yo.app.R.id.tv_tile_info);
         this.updateTileStats();
      }

      this.setLoading(false);
      this.playButton = this.topPlayButton = (RadarPlayButton)this.findView(yo.app.R.id.top_button);
      this.legendView = this.findView(yo.app.R.id.control_bar_legend);
      if (this.isLandscape) {
         this.legendView = this.findView(yo.app.R.id.landscape_mode_bottom_legend);
         this.topPlayButton.setVisibility(View.GONE);
      }

      this.legendView.setVisibility(View.VISIBLE);
      this.setupLegend(this.legendView);
      this.setupControls();
      tintDrawable(this.timeBadge, ResourceUtils.getDrawable(context, yo.app.R.drawable.ic_round_rect), ResourceUtils.getColor(this.getActivity(), yo.app.R.color.radar_grey_transparent));
      TimeLineSeekBar seekBar = this.timeControlBar.getTimeLineSeekBar();
      View view = this.findView(yo.app.R.id.touch_interceptor);
      // A down over the play button or the weather retry area is declined, so those views receive
      // the touch. Any other down starts tracking, shows the seek label and seeks to the touch,
      // moves keep seeking, and an up ends tracking. Returning true keeps the rest of the gesture
      // coming to this listener.
      view.setOnTouchListener(new View.OnTouchListener() {
         private boolean touching;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Events after a down that this listener declined are passed on untouched.
            if (event.getAction() != MotionEvent.ACTION_DOWN && !this.touching) {
               return false;
            } else {
               switch(event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   boolean isOnPlayButton = !RadarFragment.this.isTouchOutsidePlayButton(event);
                   if (isOnPlayButton) {
                      return false;
                   }
                   if (timeControlBar.getTimeLineSeekBar().isTouchOnWeatherRetry(event)) {
                      return false;
                   }
                this.touching = true;
                seekBar.showSeekLabel();
                seekBar.seekToTouch(event);
                break;
               case MotionEvent.ACTION_UP:
                  this.touching = false;
                  seekBar.hideSeekLabel();
                  break;
               case MotionEvent.ACTION_MOVE:
                  seekBar.seekToTouch(event);
               }

               return true;
            }
         }
      });
      // syncControlWrapperHeight sizes the touch interceptor from the control_wrapper layout.
      this.touchInterceptor = view;
      this.playButton.disable();
      return null;
   }

   @Override
   public void onDestroyView() {
      DebugLog.logDebug("YoRadar::RadarFragment", "onDestroyView");
      // The flag is set first, so posted stats callbacks and late progress calls stop even while
      // the teardown below is still running.
      this.destroyed = true;
      ErrorReporter.setFlag("myIsDestroyed", true);
      if (this.tileOverlayController != null) {
         // The listener is removed before dispose; nulling the field is what tileStateListener
         // checks for.
         this.tileOverlayController.loadedEvent.removeListener(this.tileStateListener);
         this.tileOverlayController.dispose();
         this.tileOverlayController = null;
      }

      // Dropping the click callbacks and the hit tester releases the lambdas that point back to
      // this fragment.
      this.touchInterceptView.clickSignal.removeAll();
      this.touchInterceptView.tileHitTester = null;
      if (this.map != null) {
         this.map.dispose();
      }

      this.map = null;
      this.mapReady = false;
      if (this.radarController != null) {
         this.radarController.dispose();
         this.radarController = null;
      }

      super.onDestroyView();
   }

   @Override
   public void onStart() {
      super.onStart();
      // The map is loaded only while not ready, so a restart after a successful onMapReady does
      // not load it again.
      boolean mapServiceAvailable = this.checkMapService();
      if (!this.mapReady && mapServiceAvailable) {
         this.map.loadMapAsync();
      }

      // Forwards the lifecycle to the map whether or not a load started.
      this.map.onStart();
   }

   @Override
   public void onStop() {
      // Suspends tile work while the screen is not visible and resets the play button to state 0
      // before forwarding onStop to the map.
      if (this.tileOverlayController != null) {
         this.tileOverlayController.suspend();
      }

      if (this.timeControlBar != null) {
         this.playButton.setActionState(0);
      }

      this.map.onStop();
      super.onStop();
   }
}
