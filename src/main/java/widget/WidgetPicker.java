/*
 * Lets the user pick one of six home-screen widget types from a dialog and asks the launcher to
 * pin it. A pick calls requestPinWidget. On API 26+ with pin support, that registers a one-shot
 * broadcast receiver, subscribes to the scene manager's widgetsChanged event, and passes a success
 * pending intent to the launcher. The success broadcast unregisters the receiver and shows a
 * toast. The first widgetsChanged event unsubscribes the listener and writes label as the new
 * widget's location id. dispose releases both the receiver and the listener.
 */
package widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import rs.lib.mp.event.EventListener;

import app.alarms.DensityUtils;
import app.core.HostController;
import app.i18n.Localization;

import java.util.ArrayList;
import java.util.List;

import util.ResourceUtils;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class WidgetPicker {

  private Activity activity;

  public WidgetPicker(Activity activity) {
    this.activity = activity;
  }

  /**
   * which is a list index, since the adapter maps positions directly to widgetList entries.
   */
  private void onWidgetSelected(List widgetList, DialogInterface dialog, int which) {
    requestPinWidget((WidgetInfo) widgetList.get(which));
    // Stored after the request; onWidgetPinned later checks it to decide whether to show the
    // toast.
    selectedWidget = (WidgetInfo) widgetList.get(which);
    dialog.dismiss();
  }

  private void onWidgetPinned(Context context, Intent intent) {
    // Unregistered first, so each registration handles a single broadcast even when the id is
    // missing.
    unregisterPinReceiver();
    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    // -1 is the default when the broadcast carries no widget id; then no toast appears and
    // selectedWidget stays set.
    if (widgetId == -1) return;
    if (selectedWidget == null) return;
    Toast.makeText(activity, Localization.translate("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
    // Cleared so a later broadcast without a new pick shows no toast.
    selectedWidget = null;
  }

  private void updateWidgetController(Integer widgetId) {
    // While label is null nothing is written; the listener has already removed itself by then.
    if (label == null) {
      return;
    }
    HostController.getInstance().getModel().getLocationsList().getWidgetById(widgetId).locationId = label;
    // The controller may not exist yet, in which case only the stored location id changes.
    WidgetController controller = HostController.getInstance().getSceneManager().getController(widgetId);
    if (controller != null) {
      controller.reloadLocation();
    }
  }

  private void requestPinWidget(WidgetInfo widgetInfo) {
    Activity a = activity;
    AppWidgetManager appWidgetManager = (AppWidgetManager)a.getSystemService(Context.APPWIDGET_SERVICE);
    ComponentName componentName = new ComponentName(a, widgetInfo.providerClass);
    // On older systems or launchers without pin support, the pick does nothing: no receiver, no
    // listener and no feedback.
    if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
      // Dropping any earlier receiver keeps at most one registered, so a second pick replaces the
      // first one's wait.
      unregisterPinReceiver();
      pinReceiver = new WidgetPinReceiver(this);
      // The receiver is registered before the request so the success broadcast cannot be missed.
      // The launcher sends the success broadcast through this app's own pending intent, so the
      // receiver needs no export.
      if (Build.VERSION.SDK_INT >= 33) {
        a.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
      } else {
        a.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"));
      }
      Intent successIntent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
      // Setting the package limits delivery of the success broadcast to this app.
      successIntent.setPackage(a.getPackageName());
      // FLAG_UPDATE_CURRENT reuses one pending intent with request code 0 for every request; it is
      // mutable, as the launcher fills in the new widget's id.
      PendingIntent successPendingIntent = PendingIntent.getBroadcast(a, 0, successIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      // Subscribed before the request so the widgetsChanged event for the new widget is not
      // missed.
      addListener();
      appWidgetManager.requestPinAppWidget(componentName, null, successPendingIntent);
    }
  }

  private void addListener() {
    // Keeps at most one listener subscribed across repeated picks.
    if (listener != null) {
      return;
    }
    listener = new ControllerEventListener();
    HostController.getInstance().getSceneManager().widgetsChanged.add(listener);
  }

  private void unregisterPinReceiver() {
    // Nulling the field after unregistering stops a second call from unregistering again, which
    // Android rejects with an IllegalArgumentException.
    if (pinReceiver != null && activity != null) {
      activity.unregisterReceiver(pinReceiver);
      pinReceiver = null;
    }
  }

  private void removeListener() {
    if (listener == null) return;
    HostController.getInstance().getSceneManager().widgetsChanged.remove(listener);
    listener = null;
  }

  public void dispose() {
    unregisterPinReceiver();
    removeListener();
  }

  /**
   * One dialog row: preview drawable, translated title, and the provider class used as the pin
   * target.
   */
  private static class WidgetInfo {
    public WidgetInfo(int previewResId, String title, Class providerClass, Class configurationClass) {
      this.previewResId = previewResId;
      this.title = title;
      this.providerClass = providerClass;
    }

    public int previewResId;

    public String title;

    public Class providerClass;
  }

  private class ControllerEventListener implements EventListener<Integer> {

    @Override
    public void onEvent(Integer id) {
      // Removed before the update, so only the first widgetsChanged event after a request is
      // handled.
      removeListener();
      updateWidgetController(id);
    }
  }

  /**
   * Non-null only while waiting for a widgetsChanged event.
   */
  private EventListener listener;

  /**
   * Location id written into the newly added widget; while null, updateWidgetController does
   * nothing.
   */
  private String label;

  /**
   * Set on a pick and cleared once the toast for a successful pin has shown.
   */
  private WidgetInfo selectedWidget;

  /**
   * The currently registered success receiver, or null when none is registered.
   */
  private WidgetPinReceiver pinReceiver;

  /**
   * Forwards the pin-success broadcast to the picker that registered it.
   */
  public static class WidgetPinReceiver extends BroadcastReceiver {
    private final WidgetPicker owner;

    public WidgetPinReceiver(WidgetPicker owner) {
      this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      owner.onWidgetPinned(context, intent);
    }
  }

  public void showWidgetPicker() {    
    Activity a = activity;
    AlertDialog.Builder b = new AlertDialog.Builder(a);
    b.setTitle(Localization.translate("Select a widget"));

    // Insertion order fixes each type's position in the dialog and the index passed to
    // onWidgetSelected.
    final List widgetList = new ArrayList<WidgetInfo>();
    widgetList.add(new WidgetInfo(R.drawable.nano_widget_preview, Localization.translate("Small"), NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class));
    widgetList.add(new WidgetInfo(R.drawable.mini_widget_preview, Localization.translate("Medium"), MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class));
    widgetList.add(new WidgetInfo(R.drawable.forecast_widget_preview, Localization.translate("Forecast"), ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class));
    widgetList.add(new WidgetInfo(R.drawable.inspector_widget_preview, Localization.translate("Inspector"), InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class));
    widgetList.add(new WidgetInfo(R.drawable.clock_widget_preview, Localization.translate("Clock"), ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class));
    widgetList.add(new WidgetInfo(R.drawable.clock_small_widget_preview, Localization.translate("Small clock"), ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class));


    LayoutInflater inflater = LayoutInflater.from(a);

    b.setSingleChoiceItems(new BaseAdapter() {

      @Override
      public int getCount() {
        return widgetList.size();
      }

      @Override
      public Object getItem(int index) {
        return widgetList.get(index);
      }

      @Override
      public long getItemId(int index) {
        return index;
      }

      @Override
      public View getView(int index, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused and only their text and image are replaced.
        if(v == null) {
          v = inflater.inflate(R.layout.widget_select_list_item, parent, false);
        }

        WidgetInfo o = (WidgetInfo) getItem(index);
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(o.title);
        ImageView image = (ImageView)v.findViewById(R.id.image);

        Drawable drawable = ResourceUtils.getDrawable(a, o.previewResId);

        int targetHeight = a.getResources().getDimensionPixelSize(R.dimen.list_item_height);
        int targetWidth = DensityUtils.dpToPx(a, 100);

        // The smaller zoom fits the preview inside the box while keeping its aspect ratio. For
        // example, a box of 80 by 200 px and a 160 by 160 drawable give hZoom 0.5 and wZoom 1.25,
        // so the width becomes round(160 * 0.5) = 80 and the size is 80 by 80.
        float hZoom = (float)targetHeight / drawable.getIntrinsicHeight();
        float wZoom = (float)targetWidth / drawable.getIntrinsicWidth();

        if (hZoom < wZoom) {
          targetWidth = Math.round(drawable.getIntrinsicWidth() * hZoom );
        } else {
          targetHeight = Math.round(drawable.getIntrinsicHeight() * wZoom);
        }

        // Picasso loads and resizes the preview into the row; the drawable fetched above only
        // supplies the intrinsic size.
        Picasso.get()
          .load(o.previewResId)
          .resize(targetWidth, targetHeight)
          .into(image);
        return v;
      }
    },
      0, (di, which) -> onWidgetSelected(widgetList, di, which));
    b.create().show();
  }
}
