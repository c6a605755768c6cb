/*
 * List adapter for the overflow menu. Each ListItem's type selects both the view type and the
 * layout: 1 is a separator, 2 the buy row, and 0 or 3 the standard row. getView reuses a recycled
 * row or inflates one for the item's type. For types 0, 2 and 3 it binds title, summary, colours,
 * the ad mark, and either an icon or an emoji. Separator rows are returned without binding.
 */
package app.backstack;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.alarms.DrawableUtils;

import app.config2.ErrorReporter;

import app.core.HostController;

import app.i18n.Localization;

import java.util.List;

import yo.app.R;

public class OverflowMenuAdapter extends BaseAdapter {
    private final List<ListItem> items;
    private LayoutInflater inflater;
    private final Activity activity;

    public OverflowMenuAdapter(Activity activity, List<ListItem> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Types 0, 3 and any other value share the standard item layout.
     */
    private View inflateRow(ViewGroup parent, int type) {
        View result;
        switch (type) {
            case 1:
                result = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                break;
            case 2:
                result = inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
                break;
            default:
                result = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
        }
        return result;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycling requires getItemViewType to return values from 0 to this count minus
        // one, so item types must stay within 0..3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem menuItem = items.get(position);

        View view = convertView;
        if (view == null) {
            view = inflateRow(parent, menuItem.type);
        }

        // Checked after inflation; with no activity the row is returned unbound and the error is
        // reported.
        if (activity == null) {
            ErrorReporter.INSTANCE.report(new RuntimeException("Activity null"));
            return view;
        }

        // Separator rows (type 1) carry no text or icon to bind.
        if (menuItem.type == 0 || menuItem.type == 2 || menuItem.type == 3) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            ImageView image = (ImageView) view.findViewById(R.id.icon);
            TextView emoji = (TextView) view.findViewById(R.id.emoji);

            // -1 means no colour set, leaving the layout's own background or text colour.
            if (menuItem.getBackgroundColor() != -1) {
                view.setBackgroundColor((int) menuItem.getBackgroundColor());
            }

            if (menuItem.getTextColor() != -1) {
                title.setTextColor((int) menuItem.getTextColor());
            }

            if (menuItem.enabled) {
                title.setTypeface(null, Typeface.BOLD);
            } else {
                title.setTypeface(null, Typeface.NORMAL);
            }
            title.setText(menuItem.title);
            // Summary, emoji and ad_mark may be absent from some row layouts, hence the null
            // checks. Title and icon are used unchecked, so each of the three row layouts must
            // contain them.
            if (summary != null) {
                summary.setText(menuItem.label);
            }
            boolean hasNotificationAd = false;
            // Item 16 shows the ad mark unless the remote config flag
            // "overflow_notification_not_ad" is true; type 2 rows always show it.
            if (menuItem.id == 16) {
                hasNotificationAd = !HostController.getInstance().getRemoteConfig().getBoolean("overflow_notification_not_ad");
            }
            if (menuItem.type == 2 || hasNotificationAd) {
                TextView ad = (TextView) view.findViewById(R.id.ad_mark);
                if (ad != null) {
                    String adName = Localization.translate("Advertising");
                    // When translation returns exactly "Advertising", the shorter "Ad" is shown
                    // instead.
                    if ("Advertising".equals(adName)) {
                        adName = "Ad";
                    }
                    ad.setText(adName);
                }
            }
            // Icon and emoji views are shown one at a time, chosen by whether the item has an
            // emoji.
            image.setVisibility(menuItem.emoji != null ? View.GONE : View.VISIBLE);
            if (emoji != null) {
                emoji.setVisibility(menuItem.emoji != null ? View.VISIBLE : View.GONE);
            }
            // An icon id takes precedence over an emoji. Only type 0 items without keepIconColors,
            // other than ids 101 and 16, get the default tint; the rest keep the drawable's own
            // colours. With neither an icon nor an emoji, any recycled drawable is cleared.
            if (menuItem.iconId != -1) {
                if (menuItem.keepIconColors || menuItem.type != 0 || menuItem.id == 101 || menuItem.id == 16) {
                    image.setImageResource(menuItem.iconId);
                } else {
                    image.setImageDrawable(DrawableUtils.getTintedDrawable(activity, menuItem.iconId, R.color.default_icon_color));
                }
            } else if (menuItem.emoji != null && emoji != null) {
                emoji.setText(menuItem.emoji);
            } else {
                image.setImageDrawable(null);
            }

        }
        return view;
    }
}
