package search;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ObjectAdapter;

/**
 * The leanback search screen with the accessors the TV location search needs: the parts of the
 * search bar (to place a hint under it), a title made of the app name and a suffix, and a result
 * provider with query callbacks.
 */
public class BaseSearchFragment extends SearchFragment {
    /**
     * Gives the results and reacts to the query as it is typed and when it is submitted.
     */
    public interface ResultProvider {
        ObjectAdapter getResultsAdapter();

        boolean onQueryChange(String newQuery);

        boolean onQuerySubmit(String query);
    }

    public void setSearchResultProvider(final ResultProvider provider) {
        setSearchResultProvider(new SearchFragment.SearchResultProvider() {
            @Override
            public ObjectAdapter getResultsAdapter() {
                return provider.getResultsAdapter();
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                return provider.onQueryChange(newQuery);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return provider.onQuerySubmit(query);
            }
        });
    }

    /**
     * Title = application label + suffix.
     */
    public void setTitleSuffix(String suffix) {
        ApplicationInfo info = getActivity().getApplicationInfo();
        CharSequence label = info.loadLabel(getActivity().getPackageManager());
        setTitle(label + suffix);
    }

    /**
     * Starts listening for speech, as the search key does.
     */
    public void startSearch() {
        startRecognition();
    }

    private View find(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    public RelativeLayout getSearchBar() {
        return (RelativeLayout) find(androidx.leanback.R.id.lb_search_bar);
    }

    /**
     * The badge at the start of the search bar.
     */
    public View getSearchIconView() {
        return find(androidx.leanback.R.id.lb_search_bar_badge);
    }

    public View getSpeechOrbView() {
        return find(androidx.leanback.R.id.lb_search_bar_speech_orb);
    }

    public View getQueryEditor() {
        return find(androidx.leanback.R.id.lb_search_text_editor);
    }
}
