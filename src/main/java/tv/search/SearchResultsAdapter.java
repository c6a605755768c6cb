package tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.a1_2;
import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g0_2;
import androidx.leanback.widget.v0_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class SearchResultsAdapter extends d1_2 {
    public SearchResultsAdapter() {
        C(null);
    }

    private static void notifyItemClicked(d1_2.b_2 vh, final a1_2 item, View view) {
        if (vh.c() != null) {
            // Forwards the row's item with the same view holder passed as both item and row
            // holder.
            vh.c().a(vh, item.a(), vh, item);
        }
    }

    private static void updateSelection(d1_2.b_2 vh, View view, boolean hasFocus) {
        ((SearchResultsAdapter.ResultViewHolder) vh).label.setSelected(hasFocus);
    }

    @Override
    protected void A(d1_2.b_2 vh) {
        ((SearchResultsAdapter.ResultViewHolder) vh).presenter.g();
        // Presenter cleanup runs before the base class releases the holder.
        super.A(vh);
    }

    @Override
    protected d1_2.b_2 i(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Inflated without a parent, so root layout params from the item XML are not applied.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new SearchResultsAdapter.ResultViewHolder(view, this);
    }

    @Override
    public void k(d1_2.b_2 vh, boolean selected) {
    }

    @Override
    protected void p(d1_2.b_2 vh) {
        super.p(vh);
        SearchResultsAdapter.ResultViewHolder holder = (SearchResultsAdapter.ResultViewHolder) vh;
        // Each holder gets its own presenter after base initialization.
        holder.presenter = new ResultPresenter(holder);
    }

    @Override
    public final boolean r() {
        // Always false; this adapter opts out of the base class behaviour that flag enables.
        return false;
    }

    @Override
    protected void u(d1_2.b_2 vh, Object item) {
        super.u(vh, item);
        final a1_2 rowItem = (a1_2) item;
        SearchResultsAdapter.ResultViewHolder holder = (SearchResultsAdapter.ResultViewHolder) vh;
        holder.label.setText(rowItem.a().c());
        // Listeners are replaced on every bind so they capture the current row item.
        holder.a.setOnClickListener(view -> notifyItemClicked(holder, rowItem, view));
        holder.a.setOnFocusChangeListener((view, hasFocus) -> updateSelection(holder, view, hasFocus));
    }

    @Override
    protected void z(d1_2.b_2 vh) {
    }

    public static class ResultViewHolder extends d1_2.b_2 {
        g0_2 presenter;
        public LocationSearchResultTextView label;

        public ResultViewHolder(View view, SearchResultsAdapter adapter) {
            super(view);
            label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
        }
    }

    class ResultPresenter extends g0_2 {
        SearchResultsAdapter.ResultViewHolder holder;

        ResultPresenter(SearchResultsAdapter.ResultViewHolder adapter) {
            this.holder = adapter;
        }

        private void notifyChildClicked(final g0_2.d_2 vh, View view) {
            if (holder.c() != null) {
                v0_2.a_2 rvh = vh.e();
                Object item = vh.c();
                // Reports the child item with the row holder and its row.
                holder.c().a(rvh, item, holder, holder.f());
            }
        }

        @Override
        public void i(v0_2 parent, int position) {
        }

        @Override
        public void j(g0_2.d_2 presenterViewHolder) {
            holder.m(presenterViewHolder.itemView);
        }

        @Override
        public void k(final g0_2.d_2 presenterVh) {
            if (holder.c() != null) {
                // The click listener is set only when a click listener exists at attach time.
                presenterVh.e().a.setOnClickListener(view -> notifyChildClicked(presenterVh, view));
            }
        }

        @Override
        protected void l(g0_2.d_2 vh) {
            View view = vh.itemView;
            if (view instanceof ViewGroup) {
                // Applies the transition flag to any ViewGroup item view.
                androidx.leanback.transition.d_2.s((ViewGroup) view, true);
            }
        }

        @Override
        public void n(g0_2.d_2 vh) {
        }
    }
}
