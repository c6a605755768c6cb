/*
 * Drives LandscapeCardPresenter with an ItemBinder that records each loadImage and bindItem call.
 * It binds one view holder twice, first to a card of a hidden category at position 0 and then to a
 * visible card at position 3, and then clicks the view. The recorded calls show which binding
 * loaded a thumbnail and which card the click reported.
 */
package tv;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.actionmode.CategoryViewItem;
import app.actionmode.LandscapeViewItem;
import ui.callbacks.ItemBinder;

/**
 * TV landscape cards: thumbnails load only for cards of visible categories that have a thumbnail
 * path, and a click reports the card bound to the view at that moment.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCardPresenterTest {
    @Test
    public void loadsVisibleThumbnailsAndReportsTheBoundCard() {
        List<String> calls = new ArrayList<>();
        ItemBinder binder = new ItemBinder() {
            // Every card is reported as not yet loaded.
            public boolean isItemLoaded(int position, LandscapeViewItem item) { return false; }
            public void bindItem(int position, LandscapeViewItem item) { calls.add("click " + position + " " + item.getLandscapeId()); }
            public void loadImage(int position, LandscapeViewItem item, ImageView targetView) { calls.add("load " + position); }
            public void removeItem(LandscapeViewItem item) {}
        };
        LandscapeCardPresenter presenter = new LandscapeCardPresenter(binder);
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()));

        CategoryViewItem hidden = new CategoryViewItem("hidden", "Hidden");
        hidden.visible = false;
        LandscapeViewItem a = new LandscapeViewItem("hidden", "a");
        a.setThumbnailPath("a.jpg");
        // This card's category is hidden, so no load 0 is expected.
        presenter.onBindViewHolder(holder, new CardItem(0, hidden, a));

        CategoryViewItem shown = new CategoryViewItem("shown", "Shown");
        LandscapeViewItem b = new LandscapeViewItem("shown", "b");
        b.setThumbnailPath("b.jpg");
        presenter.onBindViewHolder(holder, new CardItem(3, shown, b));
        // The same holder now shows card b, and the click is expected to report b with position 3.
        holder.view.performClick();

        // Exactly two calls are expected, the thumbnail load for b and the click, with none for
        // the hidden card.
        assertEquals(2, calls.size());
        assertEquals("load 3", calls.get(0));
        assertEquals("click 3 b", calls.get(1));
    }
}
