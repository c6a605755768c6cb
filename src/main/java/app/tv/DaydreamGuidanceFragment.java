/*
 * Leanback guided-step screen that explains daydream setup: it supplies a translated title, a
 * fixed app name and an icon, plus a custom stylist that inflates its own layout and fills the
 * help view with HTML text whose inline images come from the inner image getter. No actions are
 * added beyond the base class's.
 */
package app.tv;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.i18n.Localization;

import app.res.DrawableLoader;

import yo.app.R;

@SuppressLint({"NewApi"})
public class DaydreamGuidanceFragment extends GuidedStepFragment {
   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title = Localization.translate("Daydream");
      String description = null;
      String appName = "YoWindow";
      Drawable icon = DrawableLoader.getDrawable(this.getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);
      return new GuidanceStylist.Guidance(title, description, appName, icon);
   }

   @Override
   public GuidanceStylist onCreateGuidanceStylist() {
      return new GuidanceStylist() {
         @Override
         public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
            View v = super.onCreateView(inflater, container, guidance);
            // The layout from onProvideLayoutId must contain a view with id help, since setText
            // below is called on it directly.
            TextView helpTextView = (TextView)v.findViewById(R.id.help);
            String helpTextHtml = DaydreamGuidanceFragment.this.getString(R.string.daydream_help);
            // Image tags in the help string are resolved by DrawableImageGetter.
            helpTextView.setText(Html.fromHtml(helpTextHtml, 63, new DrawableImageGetter(), null));
            return v;
         }

         @Override
         public int onProvideLayoutId() {
            return R.layout.tv_daydream_guidance;
         }
      };
   }

   @Override
   public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
      super.onCreateActions(actions, savedInstanceState);
   }

   // Supplies the inline icons referenced by the help text
   private class DrawableImageGetter implements Html.ImageGetter {
      /**
       * Maps the two known image sources to drawables; any other source gets null.
       */
      @Override
      public Drawable getDrawable(String s) {
         int resId;
         if (s.equals("settings")) {
            resId = R.drawable.ic_settings_white_24px;
         } else if (s.equals("daydream")) {
            resId = R.drawable.ic_settings_system_daydream_white_24px;
         } else {
            return null;
         }

         Drawable d = DaydreamGuidanceFragment.this.getResources().getDrawable(resId);
         // Html draws inline images within their bounds, so they are set to the intrinsic size; a
         // drawable without bounds would have no size.
         d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
         return d;
      }
   }
}
