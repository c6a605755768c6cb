/*
 * A base preference fragment that holds back subclass setup until the host activity is ready.
 * onCreate records readiness: a host that is not a SettingsBaseActivity counts as ready, otherwise
 * its isReady decides. onHostReady runs only when ready. Click and change handlers return false by
 * default, and view creation hides list dividers.
 */
package settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import settings.SettingsBaseActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
   /**
    * Set once per onCreate; when false, onHostReady is not called for that creation.
    */
   private boolean ready;

   public BasePreferenceFragment() {
      this.setRetainInstance(false);
   }

   private final boolean isHostReady() {
      if (this.getActivity() instanceof SettingsBaseActivity) {
         SettingsBaseActivity activity = (SettingsBaseActivity)this.getActivity();
         // A fragment with no activity fails the instanceof test above and counts as ready.
         return activity != null && activity.isReady();
      } else {
         return true;
      }
   }

   protected abstract void onHostReady(Bundle savedInstanceState);

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Returning false tells androidx not to store the new value.
      return false;
   }

   @Override
   public boolean onPreferenceClick(Preference preference) {
      // Returning false reports the click as not handled.
      return false;
   }

   /**
    * Final so subclasses cannot bypass the readiness check before onHostReady.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.ready = this.isHostReady();
      if (this.ready) {
         this.onHostReady(savedInstanceState);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = super.onCreateView(inflater, container, savedInstanceState);
      // A color of 0 with zero height leaves no visible divider between preferences.
      this.setDivider(new ColorDrawable(0));
      this.setDividerHeight(0);
      return root;
   }

   /**
    * Left empty, so no preferences are inflated here.
    */
   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }
}
