/*
 * Draws each search result row as a single text label and forwards clicks to the row's item click
 * listener. onBindRowViewHolder sets the label from the row's header item name. It also wires a
 * click listener that passes the header item, a SearchItem in LocationSearchFragment, as the
 * clicked item, and a focus listener that toggles the label's selected state. Header presenter,
 * default select effect, freeze and select-level changes are all switched off or empty, so no
 * header or row dimming applies. Each holder also owns a ResultPresenter, which is cleared on
 * unbind.
 */
package tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class SearchResultsAdapter extends RowPresenter {
    public SearchResultsAdapter() {
        // Rows get no header view.
        setHeaderPresenter(null);
    }

    private static void notifyItemClicked(RowPresenter.ViewHolder vh, final Row item, View view) {
        if (vh.getOnItemViewClickedListener() != null) {
            // The clicked item is the row's header item, not the row; the row holder is passed as
            // both view holders.
            vh.getOnItemViewClickedListener().onItemClicked(vh, item.getHeaderItem(), vh, item);
        }
    }

    /**
     * The label's selected state follows the row view's focus.
     */
    private static void updateSelection(RowPresenter.ViewHolder vh, View view, boolean hasFocus) {
        ((SearchResultsAdapter.ResultViewHolder) vh).label.setSelected(hasFocus);
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        ((SearchResultsAdapter.ResultViewHolder) vh).presenter.clear();
        super.onUnbindRowViewHolder(vh);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Inflated without a parent, so the item's root layout params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new SearchResultsAdapter.ResultViewHolder(view, this);
    }

    @Override
    public void freeze(RowPresenter.ViewHolder vh, boolean selected) {
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
        super.initializeRowViewHolder(vh);
        SearchResultsAdapter.ResultViewHolder holder = (SearchResultsAdapter.ResultViewHolder) vh;
        // Each holder gets its own ResultPresenter, which holds a reference back to it.
        holder.presenter = new ResultPresenter(holder);
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final Row rowItem = (Row) item;
        SearchResultsAdapter.ResultViewHolder holder = (SearchResultsAdapter.ResultViewHolder) vh;
        holder.label.setText(rowItem.getHeaderItem().getName());
        holder.view.setOnClickListener(view -> notifyItemClicked(holder, rowItem, view));
        holder.view.setOnFocusChangeListener((view, hasFocus) -> updateSelection(holder, view, hasFocus));
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder vh) {
    }

    public static class ResultViewHolder extends RowPresenter.ViewHolder {
        /**
         * Created in initializeRowViewHolder and cleared in onUnbindRowViewHolder.
         */
        ItemBridgeAdapter presenter;
        public LocationSearchResultTextView label;

        public ResultViewHolder(View view, SearchResultsAdapter adapter) {
            super(view);
            label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
        }
    }

    /**
     * Forwards clicks on child item views to the row holder's listener, passing the child's view
     * holder and item together with the row holder and its row.
     */
    class ResultPresenter extends ItemBridgeAdapter {
        SearchResultsAdapter.ResultViewHolder holder;

        ResultPresenter(SearchResultsAdapter.ResultViewHolder adapter) {
            this.holder = adapter;
        }

        private void notifyChildClicked(final ItemBridgeAdapter.ViewHolder vh, View view) {
            if (holder.getOnItemViewClickedListener() != null) {
                Presenter.ViewHolder rvh = vh.getViewHolder();
                Object item = vh.getItem();
                holder.getOnItemViewClickedListener().onItemClicked(rvh, item, holder, holder.getRow());
            }
        }

        @Override
        public void onAddPresenter(Presenter parent, int position) {
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder presenterViewHolder) {
            // Copies the row's activated state onto each child view as it attaches.
            holder.syncActivatedStatus(presenterViewHolder.itemView);
        }

        @Override
        public void onBind(final ItemBridgeAdapter.ViewHolder presenterVh) {
            if (holder.getOnItemViewClickedListener() != null) {
                // A child gets a click listener only if the row has one at bind time.
                presenterVh.getViewHolder().view.setOnClickListener(view -> notifyChildClicked(presenterVh, view));
            }
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder vh) {
            View view = vh.itemView;
            if (view instanceof ViewGroup) {
                // Marks a child group as a transition group, so leanback transitions move it as
                // one unit.
                androidx.leanback.transition.TransitionHelper.setTransitionGroup((ViewGroup) view, true);
            }
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder vh) {
        }
    }
}
