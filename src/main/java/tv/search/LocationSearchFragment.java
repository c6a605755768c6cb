/*
 * Lets the user search locations on TV by text or speech and returns the chosen one to the calling
 * activity as its result. Typed queries are debounced: onQueryChange and onQuerySubmit post
 * SearchRunnable 300 ms later, and runSearch starts a JSON download. Its finish event fills
 * resultsAdapter with one row per hit, an info row or an error row. Clicking a hit returns at once
 * if LocationInfoCollection already holds the id. Otherwise a LocationInfoLoadFragment is pushed,
 * and its resultSignal leads to returnLocation. The server URL comes from the launching intent and
 * must be present.
 */
package tv.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import app.device2.Assertions;
import app.device2.MemoryFormatter;
import app.i18n.Localization;
import app.json2.JsonDownloadTask;
import app.json2.JsonUtils;
import app.location.LocationIds2;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonObject;

import app.config2.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.TaskEvent;

import search.BaseSearchFragment;

import yo.app.R;
import yo.lib.model.server.LocationServer;

public class LocationSearchFragment extends BaseSearchFragment implements BaseSearchFragment.ResultProvider {
    /**
     * Holds Row objects whose header item is a SearchItem; it is cleared on every query change,
     * submit and search finish.
     */
    private ArrayObjectAdapter resultsAdapter;
    private final Handler handler = new Handler();
    /**
     * A single runnable is reused, so re-posting it after removeCallbacks replaces any pending
     * search with the newest query.
     */
    private LocationSearchFragment.SearchRunnable searchRunnable = new LocationSearchFragment.SearchRunnable();
    private JsonDownloadTask searchTask;
    private String serverUrl;
    private String language;
    private TextView hintView;
    /**
     * Query of the latest search started, used by the finish listener for the "nothing found"
     * message.
     */
    private String lastQuery;
    /**
     * Retry callback from the last failed search, used when the error row is clicked.
     */
    private TaskEvent.ErrorRetryCallback errorRetry;
    private RsError lastError;
    private String selectedName;
    /**
     * Non-null while a location info screen is open; only one may exist at a time.
     */
    private LocationInfoLoadFragment infoFragment;
    private EventListener searchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            JsonDownloadTask task = searchTask;
            RsError error = task.getError();
            // Earlier rows, including the "Loading..." row, are replaced by this outcome.
            resultsAdapter.clear();
            if (error != null) {
                Log2.log("onLoadFinish(), error...\n" + error.getMessage());
                // On error the listener stays attached and searchTask is kept, so a retry from the
                // error row reports back here.
                e.consume();
                SearchItem info = new SearchItem("error", Localization.translate("Network error") + ". " + Localization.translate("Click to try again."), null);
                Row row = new Row(info);
                resultsAdapter.add(row);
                errorRetry = e.getRetryCallback();
                lastError = error;
            } else {
                searchTask.onFinishSignal.remove(this);
                searchTask = null;
                // A cancelled task adds no rows, and the clear above leaves the list empty.
                if (!task.isCancelled()) {
                    boolean isZip = MemoryFormatter.INSTANCE.allowsShortQuery(lastQuery);
                    JsonArray result = task.getArray();
                    // Mirrors the gate in onQueryChange. An empty result for "abc" shows the
                    // message; a two-character query shows it only if allowsShortQuery accepts it.
                    if (result.size() == 0 && (isZip || lastQuery.length() > 2)) {
                        SearchItem info = new SearchItem("info", Localization.format("Nothing was found for \"{0}\"", lastQuery), null);
                        Row row = new Row(info);
                        resultsAdapter.add(row);
                    }

                    int i = 0;

                    for (int n = result.size(); i < n; ++i) {
                        // Each element is cast to an object. Its geoname_id becomes the item kind,
                        // "value" becomes the shown title, and the whole object is kept as JSON
                        // for the click handler.
                        JsonObject obj = (JsonObject) result.get(i);
                        String locationId = JsonUtils.getString(obj, "geoname_id");
                        String title = JsonUtils.getString(obj, "value");
                        String json = JsonUtils.toJsonString(obj);
                        SearchItem item = new SearchItem(locationId, title, json);
                        Row row = new Row(item);
                        resultsAdapter.add(row);
                    }

                }
            }
        }
    };
    private EventListener infoListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Runs once per info screen. It detaches and clears infoFragment so another location
            // can be opened, then returns the location only if info was delivered. A null result
            // leaves the search screen open.
            infoFragment.resultSignal.remove(this);
            String id = infoFragment.locationId;
            LocationInfo locationInfo = infoFragment.locationInfo;
            infoFragment = null;
            if (locationInfo != null) {
                returnLocation(id, locationInfo);
            }
        }
    };

    /**
     * Asks PackageManager whether this app's own package holds the permission.
     */
    private boolean hasPermission(String permission) {
        Context context = this.getActivity();
        PackageManager pm = context.getPackageManager();
        int result = pm.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void startSpeechRecognition() {
        try {
            // Request code 16 must match the check in onActivityResult. A failure to start the
            // recognizer is only logged.
            this.startActivityForResult(getRecognizerIntent(), 16);
        } catch (NullPointerException | ActivityNotFoundException e) {
            Log2.logException("Cannot find activity for speech recognizer", e);
        }

    }

    /**
     * Puts the global id and selectedName into an OK result and finishes the activity; a null info
     * only logs a warning.
     */
    private void returnLocation(String locationId, LocationInfo info) {
        if (info == null) {
            Log2.warn("info is null, skipped");
        } else {
            String id = LocationIds2.toGlobalId(locationId);
            Intent intent = new Intent();
            intent.putExtra("extraLocationId", id);
            intent.putExtra("extraName", selectedName);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void openLocationInfo(String locationId, String name) {
        // Locations already in LocationInfoCollection skip the download screen entirely.
        LocationInfo info = LocationInfoCollection.findById(locationId);
        selectedName = name;
        if (info != null) {
            returnLocation(locationId, info);
        } else {
            selectedName = name;
            // Opening a second location while an info screen is still open throws.
            if (infoFragment != null) {
                throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
            } else {
                infoFragment = new LocationInfoLoadFragment();
                infoFragment.locationId = locationId;
                infoFragment.locationName = name;
                infoFragment.resultSignal.add(infoListener);
                // The info screen replaces the search in main_dock and goes on the back stack,
                // which LocationInfoLoadFragment pops when it finishes.
                getFragmentManager().beginTransaction().replace(R.id.main_dock, infoFragment).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public boolean onQuerySubmit(String newQuery) {
        resultsAdapter.clear();
        hintView.setVisibility(View.GONE);
        boolean valid = MemoryFormatter.INSTANCE.allowsShortQuery(newQuery);
        if (!valid && newQuery.length() < 3) {
            handler.removeCallbacks(searchRunnable);
            return false;
        } else {
            // An empty query that passes the gate schedules nothing, and any earlier pending
            // search stays queued.
            if (!TextUtils.isEmpty(newQuery)) {
                searchRunnable.query = newQuery;
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 300L);
            }

        }
        return true;
    }

    @Override
    public boolean onQueryChange(String newQuery) {
        resultsAdapter.clear();
        boolean valid = MemoryFormatter.INSTANCE.allowsShortQuery(newQuery);
        boolean isShort = !valid && newQuery.length() < 3;
        hintView.setVisibility(isShort ? View.VISIBLE : View.GONE);
        if (isShort) {
            // Place the hint below the search bar, horizontally after the views before the text
            int padding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            // x sums the icon's start margin, the icon's width, the orb's start margin and the
            // editor's start margin; y sums the bar's top margin, its height and the content
            // margin. For example, 16 + 48 + 8 + 12 gives x = 84, and 20 + 60 + 24 gives y = 104.
            // Views without margin params add no margin.
            int x = 0;
            View left = getSearchIconView();
            ViewGroup.LayoutParams leftLp = left.getLayoutParams();
            if (leftLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) leftLp;
                x += MarginLayoutParamsCompat.getMarginStart(mlp);
            }

            x += left.getWidth();
            View right = getSpeechOrbView();
            ViewGroup.LayoutParams rightLp = right.getLayoutParams();
            if (rightLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rightLp;
                x += MarginLayoutParamsCompat.getMarginStart(mlp);
            }

            View end = getQueryEditor();
            ViewGroup.LayoutParams endLp = end.getLayoutParams();
            if (endLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) endLp;
                x += MarginLayoutParamsCompat.getMarginStart(mlp);
            }

            int y = 0;
            RelativeLayout bottom = getSearchBar();
            ViewGroup.LayoutParams bottomLp = bottom.getLayoutParams();
            if (bottomLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) bottomLp;
                y += mlp.topMargin;
            }

            y += bottom.getHeight();
            y += padding;
            ViewCompat.setTranslationX(hintView, x);
            ViewCompat.setTranslationY(hintView, y);
        }

        if (isShort) {
            handler.removeCallbacks(searchRunnable);
            return false;
        } else {
            if (!TextUtils.isEmpty(newQuery)) {
                searchRunnable.query = newQuery;
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 300L);
            }

        }

        return true;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // Handed to the base fragment through the ResultProvider interface set in onCreate.
        return resultsAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 16 updates the query.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = Localization.translate("Location Search");
        // "Location Search" becomes " - Location Search", which is appended to the title.
        title = " - " + title;
        setTitleSuffix(title);
        // The launching intent must carry the server URL, or onCreate throws before any adapter is
        // created.
        serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
        if (serverUrl == null) {
            throw new RuntimeException("myServerUrl is null");
        } else {
            language = getActivity().getIntent().getStringExtra("extraLanguage");
            resultsAdapter = new ArrayObjectAdapter(new SearchResultsAdapter());
            setSearchResultProvider(this);
            setOnItemViewClickedListener(new ItemClickHandler());
            // Without the audio permission speech input is started through an activity
            if (!hasPermission("android.permission.RECORD_AUDIO")) {
                LocationSearchFragment search = this;
                setSpeechRecognitionCallback(() -> search.startSpeechRecognition());
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looked up in the activity's layout, not this fragment's view, so the activity must
        // already contain search_underline_hint.
        hintView = (TextView) getActivity().findViewById(R.id.search_underline_hint);
        hintView.setText(Localization.translate("Enter at least 3 characters"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Drops any pending debounced search and cancels a running download. If no error is
        // reported, the cancelled task's finish event adds no rows.
        handler.removeCallbacksAndMessages(null);
        if (searchTask != null) {
            searchTask.cancel();
        }

        super.onPause();
    }

    /**
     * kind is "error", "info" or, for hits, the location id. json holds the raw result object for
     * hits and is null otherwise. toString yields the title.
     */
    private static class SearchItem extends HeaderItem {
        public String title;
        public String kind;
        public String json;

        public SearchItem(String kind, String name, String json) {
            super(name);
            this.title = name;
            this.kind = kind;
            this.json = json;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }

    private final class ItemClickHandler implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            SearchItem info = (SearchItem) item;
            // Re-runs the failed download through its retry callback and clears the list; the
            // listener still attached to searchTask fills it again.
            if (Assertions.areEqual(info.kind, "error")) {
                errorRetry.retry(true, true);
                resultsAdapter.clear();
            } else if (!Assertions.areEqual(info.kind, "info")) {
                JSONObject json = null;
                try {
                    json = new JSONObject(info.json);
                } catch (JSONException e) {
                    Log2.reportException(e);
                }

                String locationId = LocationIds2.toGlobalId(JsonUtil.getString(json, "geoname_id"));
                // The name comes from the stored object's "name" field, which can differ from the
                // shown "value" title.
                String name = JsonUtil.getString(json, "name");
                openLocationInfo(locationId, name);
            }
        }
    }

    /**
     * query is assigned before each post, and run reads it at run time, so the latest assignment
     * wins.
     */
    private class SearchRunnable implements Runnable {
        public String query;

        @Override
        public void run() {
            runSearch(query);
        }
    }

    private void runSearch(String query) {
        lastQuery = query;
        // Any earlier download is cancelled before the new one starts.
        if (searchTask != null) {
            searchTask.cancel();
        }

        String url = LocationServer.composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
        // A null URL stops here without starting a download or adding a row.
        if (url == null) {
            return;
        }

        // This row stays until the finish listener clears the list.
        SearchItem searchItem = new SearchItem("info", Localization.translate("Loading") + "...", null);
        Row row = new Row(searchItem);
        resultsAdapter.add(row);
        searchTask = new JsonDownloadTask(url);
        searchTask.onFinishSignal.add(searchListener);
        searchTask.start();
    }
}
