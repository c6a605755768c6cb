/*
 * Holds the values for a small weather cell and turns them into RemoteViews for the small
 * inspector layout: background image, alpha and tint, an optional icon, three texts and a root
 * click intent. The fields are set by a builder before createRemoteViews runs.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.forecast.ForecastCellBase;
import app.widget.icons.WidgetIconHelper;
import app.views.RemoteViewHelper;
import yo.app.R;

public class SmallInspectorWidget extends ForecastCellBase {
    public PendingIntent clickIntent;
    public String temperatureText;
    public String topText;
    public String descriptionText;
    public int iconIndex;
    public String iconPath;
    public boolean showIcon;

    public SmallInspectorWidget() {
        super();
        setLayoutId(R.layout.small_inspector_layout);
    }

    /**
     * A null text leaves the layout's text in place, but the color is always set, with the top
     * byte forced to 255, so 0x336699 becomes the fully opaque 0xFF336699.
     */
    private void setTextWithColor(RemoteViews view, int id, String text) {
        if (text != null) {
            view.setTextViewText(id, text);
        }
        view.setTextColor(id, this.textColor | (255 << 24));
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews view = new RemoteViews(context.getPackageName(), this.layoutId);
        view.setImageViewResource(R.id.widget_background, this.backgroundResId);
        // Alpha 0.5 gives (int)127.5 = 127, because the cast truncates rather than rounds.
        int alpha = (int) (255.0f * this.backgroundAlpha);
        RemoteViewHelper.setAlpha(view, R.id.widget_background, alpha);
        RemoteViewHelper.setColorFilter(view, R.id.widget_background, (255 << 24) | this.backgroundColor);
        // INVISIBLE rather than GONE keeps the icon's space reserved when there is no current
        // weather.
        view.setViewVisibility(R.id.weather_icon, this.showIcon ? View.VISIBLE : View.INVISIBLE);
        if (this.showIcon) {
            WidgetIconHelper.INSTANCE.applyIconSet(view, R.id.weather_icon, this.iconPath, this.iconIndex);
        }
        setTextWithColor(view, R.id.temperature, this.temperatureText);
        setTextWithColor(view, R.id.top, this.topText);
        setTextWithColor(view, R.id.bottom, this.descriptionText);
        view.setOnClickPendingIntent(R.id.root, this.clickIntent);
        return view;
    }
}
