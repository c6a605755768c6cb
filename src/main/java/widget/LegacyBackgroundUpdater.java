package widget;

import android.widget.RemoteViews;

import app.views.RemoteViewHelper;
import app.widget.WidgetBase;
import app.widget.WidgetConfig;

import yo.app.R;
import yo.widget.WidgetController;

/**
 * Below API 17 the clock widget's background is drawn here: the rounded or square shape of the
 * configuration, a large variant with rounded corners for the tall layout, tinted with the
 * configured colour and transparency.
 */
public class LegacyBackgroundUpdater extends WidgetBase {
    private boolean large;
    private boolean disposed;

    public LegacyBackgroundUpdater(WidgetController host) {
        super(host);
    }

    public void setLarge(boolean value) {
        if (this.large == value) {
            return;
        }
        this.large = value;
        if (started && !disposed) {
            controller.updateIfIdle();
        }
    }

    public void dispose() {
        stop();
        disposed = true;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onUpdate(RemoteViews views) {
        if (views == null || disposed) {
            return;
        }
        WidgetConfig settings = controller.getWeatherSettings();
        boolean rounded = settings.roundedCorners || large;
        views.setImageViewResource(R.id.widget_background, rounded ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
        RemoteViewHelper.setAlpha(views, R.id.widget_background, (int) (settings.getBackgroundAlpha() * 255));
        RemoteViewHelper.setColorFilter(views, R.id.widget_background, 0xFF000000 | settings.backgroundColor);
    }
}
