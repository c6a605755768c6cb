/*
 * Walks the user through granting location access, ending with background location. It uses
 * rationale dialogs and runtime permission requests made through the PermissionUiController host.
 * requestBackgroundLocation picks the path from the API level and the current grants. Each path
 * ends in setResultCode, which stores the outcome and dispatches stateChanged; a caller listens
 * there and then reads getResultCode and reminderChecked. setPrefix and setShowReminder are read
 * when the dialogs are built, so they must be called first. When no fixed home is set, a completed
 * foreground request recomputes the location manager's automatic location from the current grants.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alarms.DeviceUtils;
import util.PermissionUtils;
import app.config.AppRegistry;
import app.config2.AppContextHolder;
import app.i18n.Localization;
import app.location.LocationManager2;

import permissions.PermissionNames;
import permissions.PermissionResultListener;
import permissions.PermissionUiController;

import rs.lib.mp.event.Signal;

import yo.app.R;

public class LocationPermissionDialog {
   private final PermissionUiController host;
   /**
    * Passed unchanged with every permission request made through host.
    */
   private final int requestCode;
   public Signal stateChanged = new Signal<>();
   /**
    * Starts true and follows the reminder checkbox whenever the user toggles it; it stays true
    * when the box is hidden.
    */
   public boolean reminderChecked = true;
   /**
    * Set by requestFineLocation after a grant; from then on the background rationale leaves out
    * prefix.
    */
   private boolean fineGranted = false;
   private boolean showReminder = false;
   private String prefix;
   /**
    * 0 until the first outcome. After that it is 1 after a grant; 2 after Skip or a denied
    * fine-location request; 3 after a cancelled dialog, an empty permission result or a trip to
    * app settings.
    */
   private int resultCode = 0;

   public LocationPermissionDialog(PermissionUiController host, int requestCode) {
      this.host = host;
      this.requestCode = requestCode;
   }

   /**
    * Positive button of the background rationale. Below API level 30 it goes straight to app
    * settings. From 30 on it requests ACCESS_BACKGROUND_LOCATION, and a denial also falls back to
    * app settings, so a grant records 1 and any other outcome records 3.
    */
   private void requestBackgroundPermission(final Activity activity, DialogInterface dialog, int which) {
      final String permissionName = "android.permission.ACCESS_BACKGROUND_LOCATION";
      if(Build.VERSION.SDK_INT < 30) {
         this.openAppSettings(activity);
      } else {
         String[] permissionNames = new String[]{permissionName};
         PermissionResultListener listener = new PermissionResultListener() {
            @Override
            public void onResult(int[] result) {
               // An empty result records 3 without opening settings; 0 in the first slot is
               // PackageManager.PERMISSION_GRANTED.
               if(result.length == 0) {
                  LocationPermissionDialog.this.setResultCode(3);
               } else if(result[0] == 0) {
                  LocationPermissionDialog.this.setResultCode(1);
               } else {
                  LocationPermissionDialog.this.openAppSettings(activity);
               }
            }
         };
         this.host.requestPermissionsWithCallback(this.requestCode, permissionNames, listener);
      }
   }

   public void onDetach() {
   }

   /**
    * The dialog is cancelable, so back press or an outside touch ends the flow with 3.
    */
   private void onBackgroundDialogCancelled(DialogInterface it) {
      this.setResultCode(3);
   }

   private void onBackgroundReminderToggled(CheckBox alertCheckBox, CompoundButton buttonView, boolean isChecked) {
      this.reminderChecked = alertCheckBox.isChecked();
   }

   /**
    * Next button of the rationale used below API level 30. Only here is the system prompt shown;
    * its result goes to the callback built in requestBackgroundLocation.
    */
   private void requestLocationPermissions(String[] permissionList, PermissionResultListener callback, DialogInterface dialog, int which) {
      this.host.requestPermissionsWithCallback(this.requestCode, permissionList, callback);
   }

   private void onBackgroundRationaleCancelled(DialogInterface dialog) {
      this.setResultCode(3);
   }

   /**
    * First step on API level 30 and up when fine location is missing. Skip records 2 and
    * cancelling records 3. Next asks for fine location, and a grant there leads on to the
    * background rationale.
    */
   @TargetApi(30)
   private void showLocationRationale(final Activity activity) {
      String title = Localization.translate("Location permission required");
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage((CharSequence)Localization.translate("Allow YoWindow to access your location"));
      builder.setTitle((CharSequence)title);
      builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
      builder.setCancelable(true);
      builder.setNegativeButton((CharSequence)Localization.translate("Skip"), (DialogInterface.OnClickListener) (dialog, which) -> this.onRationaleSkipped(dialog, which));
      builder.setPositiveButton((CharSequence)Localization.translate("Next"), (DialogInterface.OnClickListener) (dialog, which) -> this.requestFineLocation(activity, dialog, which));
      builder.setOnCancelListener((DialogInterface.OnCancelListener) (it) -> this.onRationaleCancelled(it));
      builder.create().show();
   }

   /**
    * Code 3 is recorded right after launching the settings screen, without waiting for the user to
    * return, so a change made there is not reflected in the result.
    */
   private void openAppSettings(Activity activity) {
      activity.startActivity(DeviceUtils.createAppDetailsIntent(activity));
      this.setResultCode(3);
   }

   /**
    * Last rationale before background access. It is reached on API 30 and up once fine location is
    * held, and below 30 when the combined location request was not fully granted.
    */
   @TargetApi(29)
   private void showBackgroundRationale(final Activity activity) {
      final String title = Localization.translate("Location permission required");
      String settingsHint = Localization.translate("Enable location access in YoWindow system settings.");
      View dialogView = View.inflate(this.getActivity(), R.layout.alert_background_location, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      String lead;
      StringBuilder messageBuilder;
      // prefix leads the message unless fineGranted was set by requestFineLocation earlier in this
      // flow.
      if (!this.fineGranted) {
         lead = this.prefix + " ";
      } else {
         lead = "";
      }

      messageBuilder = new StringBuilder();
      messageBuilder.append(lead);
      messageBuilder.append(settingsHint);
      String baseMessage = messageBuilder.toString();
      // PackageManager.getBackgroundPermissionOptionLabel exists from API level 30, so the
      // system's label and its bold span are added only there.
      final boolean hasOptionLabel = Build.VERSION.SDK_INT >= 30;
      String message;
      int start;
      int end;
      if (hasOptionLabel) {
         CharSequence optionLabel = AppContextHolder.INSTANCE.getContext().getPackageManager().getBackgroundPermissionOptionLabel();
         // The span covers just the label: start skips baseMessage and the joining space. E.g. a
         // 40-char base and an 18-char label give start 41 and end 59, which is the full message
         // length.
         start = baseMessage.length() + 1;
         end = optionLabel.length() + start;
         message = baseMessage + " " + optionLabel;
      } else {
         end = 0;
         start = 0;
         message = baseMessage;
      }

      SpannableString spannable = new SpannableString((CharSequence)message);
      if (hasOptionLabel) {
         spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      builder.setMessage((CharSequence) spannable);
      builder.setTitle((CharSequence) title);
      builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
      builder.setCancelable(true);
      builder.setView(dialogView);
      String infoText = this.getBackgroundInfoText();
      ((TextView) dialogView.findViewById(R.id.background_info)).setText((CharSequence) infoText);
      final CheckBox box = (CheckBox) dialogView.findViewById(R.id.alert_checkbox);
      // The box appears only after setShowReminder(true). setChecked runs before the listener is
      // attached, so showing the box leaves reminderChecked untouched.
      box.setVisibility(this.showReminder ? View.VISIBLE : View.GONE);
      if (this.showReminder) {
         box.setChecked(true);
         box.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (button, checked) -> this.onRationaleReminderToggled(box, button, checked));
         box.setText((CharSequence) Localization.translate("Remind Me Later"));
      }

      builder.setNegativeButton((CharSequence) Localization.translate("Skip"), (DialogInterface.OnClickListener) (dialog, index) -> this.onBackgroundSkipped(dialog, index));
      builder.setPositiveButton((CharSequence) Localization.format("Open {0}", Localization.getSettingsLabel()), (DialogInterface.OnClickListener) (dialog, index) -> this.requestBackgroundPermission(activity, dialog, index));
      builder.setOnCancelListener((DialogInterface.OnCancelListener) (it) -> this.onBackgroundDialogCancelled(it));
      builder.create().show();
   }

   /**
    * Rationale shown below API level 30 before the combined location request. It has no Skip
    * button, so the only ways out are Next, which makes the request, or cancelling, which records
    * 3.
    */
   private void showBackgroundRationaleBeforeQ(final String[] permissionList, final PermissionResultListener resultCallback) {
      final View dialogView = View.inflate(this.getActivity(), R.layout.alert_background_location, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      String title = Localization.translate("Location permission required");
      StringBuilder messageBuilder = new StringBuilder();
      // Unlike the later background rationale, this message always starts with prefix.
      messageBuilder.append(this.prefix);
      messageBuilder.append(" ");
      messageBuilder.append(Localization.translate("To grant location access, choose \"Allow all the time\" at the next step."));
      builder.setMessage((CharSequence) messageBuilder.toString());
      builder.setTitle((CharSequence) title);
      builder.setCancelable(true);
      builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp);
      builder.setView(dialogView);
      final CheckBox reminderCheck = (CheckBox) dialogView.findViewById(R.id.alert_checkbox);
      reminderCheck.setVisibility(this.showReminder ? View.VISIBLE : View.GONE);
      if (this.showReminder) {
         reminderCheck.setChecked(true);
         reminderCheck.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (button, checked) -> this.onBackgroundReminderToggled(reminderCheck, button, checked));
         reminderCheck.setText((CharSequence) Localization.translate("Remind Me Later"));
      }

      ((TextView) dialogView.findViewById(R.id.background_info)).setText((CharSequence) this.getBackgroundInfoText());
      builder.setPositiveButton((CharSequence) Localization.translate("Next"), (DialogInterface.OnClickListener) (dialog, which) -> this.requestLocationPermissions(permissionList, resultCallback, dialog, which));
      builder.setOnCancelListener((DialogInterface.OnCancelListener) (dialog) -> this.onBackgroundRationaleCancelled(dialog));
      builder.create().show();
   }

   /**
    * The code is stored before the dispatch so that stateChanged listeners read the new value
    * through getResultCode.
    */
   private void setResultCode(int code) {
      this.resultCode = code;
      this.stateChanged.dispatch();
   }

   private String getBackgroundInfoText() {
      String text = Localization.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.");
      // The ads sentence is appended only while the trial state reports ads enabled.
      if (AppRegistry.INSTANCE.getTrialState().isAdsEnabled()) {
         text = text + ' ' + Localization.translate("This data is also used to support ads.");
      }

      return text;
   }

   /**
    * Resolved through host on each call rather than stored.
    */
   private Activity getActivity() {
      return this.host.getActivity();
   }

   private void onRationaleSkipped(DialogInterface dialog, int which) {
      this.setResultCode(2);
   }

   /**
    * Next button of the first rationale. Whatever the outcome, when no fixed home is set auto
    * location is recomputed first: it is on only if location services are enabled and fine
    * permission is held. Then a null or empty result records 3, and -1 (PERMISSION_DENIED) records
    * 2. Anything else counts as a grant and moves to the background rationale without setting a
    * code yet.
    */
   private void requestFineLocation(final Activity activity, DialogInterface dialog, int which) {
      this.host.requestPermissionsWithCallback(this.requestCode, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new PermissionResultListener() {
         @Override
         public void onResult(int[] result) {
            LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
            if (!locationManager.hasFixedHome()) {
               Activity current = LocationPermissionDialog.this.host.getActivity();
               locationManager.setAutoLocation(DeviceUtils.isLocationEnabled(current) && DeviceUtils.hasPermission(current, "android.permission.ACCESS_FINE_LOCATION"));
            }

            if (result != null && result.length != 0) {
               if (result[0] == -1) {
                  LocationPermissionDialog.this.setResultCode(2);
                  return;
               }

               LocationPermissionDialog.this.fineGranted = true;
               LocationPermissionDialog.this.showBackgroundRationale(activity);
               return;
            }

            LocationPermissionDialog.this.setResultCode(3);
         }
      });
   }

   private void onRationaleCancelled(DialogInterface dialog) {
      this.setResultCode(3);
   }

   private void onRationaleReminderToggled(CheckBox alertCheckBox, CompoundButton buttonView, boolean isChecked) {
      this.reminderChecked = alertCheckBox.isChecked();
   }

   private void onBackgroundSkipped(DialogInterface dialog, int which) {
      this.setResultCode(2);
   }

   public void setShowReminder(boolean showReminder) {
      this.showReminder = showReminder;
   }

   public void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * Entry point. On API 30 and up, the flow splits on whether fine location is already granted.
    * Below 30, an existing background grant finishes at once with 1; otherwise the rationale comes
    * before the combined permission request.
    */
   @TargetApi(29)
   public void requestBackgroundLocation() {
      if(Build.VERSION.SDK_INT >= 30) {
         if(!PermissionUtils.isGranted(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            this.showLocationRationale(this.getActivity());
         } else {
            this.showBackgroundRationale(this.getActivity());
         }
      } else if(PermissionUtils.isGranted(this.getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
         this.setResultCode(1);
      } else {
         String[] locationPermissions = PermissionNames.getLocationPermissions();
         PermissionResultListener listener = new PermissionResultListener() {
            @Override
            public void onResult(int[] result) {
               boolean autoLocationDefault = false;
               // An empty result means the request was interrupted, and it records 3, as it does
               // elsewhere.
               if(result.length == 0) {
                  LocationPermissionDialog.this.setResultCode(3);
               } else {
                  int index = 0;
                  int count = result.length;

                  boolean allGranted;
                  // Stops at the first entry that is not 0 (PERMISSION_GRANTED), so allGranted is
                  // true only when every entry is granted.
                  while(true) {
                     if(index >= count) {
                        allGranted = true;
                        break;
                     }

                     if(result[index] != 0) {
                        allGranted = false;
                        break;
                     }

                     ++index;
                  }

                  if(allGranted) {
                     LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
                     // Auto location ends up true only when location services are enabled and fine
                     // permission is held, and false otherwise; a fixed home leaves it untouched.
                     if(!locationManager.hasFixedHome()) {
                        Activity current = LocationPermissionDialog.this.host.getActivity();
                        boolean autoLocation = autoLocationDefault;
                        if(DeviceUtils.isLocationEnabled(current)) {
                           autoLocation = autoLocationDefault;
                           if(DeviceUtils.hasPermission(current, "android.permission.ACCESS_FINE_LOCATION")) {
                              autoLocation = true;
                           }
                        }

                        locationManager.setAutoLocation(autoLocation);
                     }

                     LocationPermissionDialog.this.setResultCode(1);
                  } else {
                     // A partial grant does not finish the flow; the background rationale follows,
                     // and below API 30 its Open button leads to app settings.
                     LocationPermissionDialog.this.showBackgroundRationale(LocationPermissionDialog.this.getActivity());
                  }
               }
            }
         };
         this.showBackgroundRationaleBeforeQ(locationPermissions, listener);
      }
   }

   /**
    * 0 until an outcome is recorded; read it after stateChanged fires.
    */
   public int getResultCode() {
      return this.resultCode;
   }
}
