/*
 * Builds the TV panel's rows from the location manager and turns row clicks into screen changes
 * through the parent TvHomeFragment. Rows are first built by load, which runs when the host model
 * is loaded or before the panel slides in, whichever comes first. refresh rebuilds them after a
 * delete. Focusing a row updates the LocationMenuView beside the list, which holds the focused
 * location id. A null id there means no menu, and focus may then move right to the content.
 */
package yo.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config2.Log2;
import app.core.HostController;
import app.device2.Assertions;
import app.i18n.Localization;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import yo.app.R;

/**
 * The TV navigation panel at the left of the home screen: search, the locations (home first, then
 * recents), landscapes and settings. A location row offers a menu (delete) to its right.
 */
public class TvNavigationFragment extends Fragment implements TvNavigationAdapter.Listener {
    private RecyclerView listView;
    private LocationMenuView menuView;
    private TvNavigationAdapter adapter;
    /**
     * Set by load. It guards onViewCreated and prepareTransition, so the first build happens once.
     * Later rebuilds go through refresh.
     */
    private boolean loaded = false;
    private boolean shown = false;
    private boolean expanded = false;
    /**
     * The last focused row view. The list may recycle it, which getFocusView checks.
     */
    private View focusView;
    /**
     * Names given by search for locations whose info is not in the collection yet.
     */
    private final Map<String, String> names = new HashMap<>();

    private LocationManager2 getLocationManager() {
        return HostController.getInstance().getModel().getLocationManager();
    }

    private TvHomeFragment getHome() {
        return (TvHomeFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_navigation_fragment, container, false);
        listView = (RecyclerView) view.findViewById(R.id.navigation_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TvNavigationAdapter(this);
        listView.setAdapter(adapter);
        menuView = (LocationMenuView) view.findViewById(R.id.location_menu);
        menuView.setNavigationFragment(this);
        // The menu starts hidden and unfocusable until a location row gets focus.
        menuView.setHidden(true);
        View deleteButton = view.findViewById(R.id.delete_button);
        // The id is read at click time, so the delete applies to the location row that was focused
        // last.
        deleteButton.setOnClickListener(v -> deleteLocation(menuView.getLocationId()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HostController.getInstance().loadModelWith(() -> {
            // The model may finish loading after the view is destroyed. In that case nothing is
            // built.
            if (getView() == null) return;
            if (!loaded) load();
        });
    }

    public RecyclerView getListView() {
        return listView;
    }

    /**
     * The row that had focus last, where focus returns from the location menu.
     */
    public View getFocusView() {
        // A row that was recycled or removed no longer has the list as its parent. Focus then goes
        // to the list itself.
        if (focusView != null && focusView.getParent() == listView) return focusView;
        return listView;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        loaded = true;
        refresh();
    }

    /**
     * Rebuilds the rows from the location manager.
     */
    public void refresh() {
        // Before onCreateView there is no adapter, so nothing is rebuilt.
        if (adapter == null) return;
        LocationManager2 locationManager = getLocationManager();
        List<TvNavigationAdapter.Item> items = new ArrayList<>();
        items.add(new TvNavigationAdapter.Item(TvNavigationAdapter.KIND_SEARCH, null, Localization.translate("Search")));
        String homeId = locationManager.resolveId("#home");
        // Home comes first. Recents are resolved and skipped when they are unresolved or already
        // listed, so a recent resolving to the home id shows once.
        List<String> ids = new ArrayList<>();
        if (homeId != null) ids.add(homeId);
        for (String id : locationManager.getRecentLocations()) {
            String resolvedId = locationManager.resolveId(id);
            if (resolvedId != null && !ids.contains(resolvedId)) ids.add(resolvedId);
        }
        for (String id : ids) {
            items.add(new TvNavigationAdapter.Item(TvNavigationAdapter.KIND_LOCATION, id, formatTitle(id, Assertions.areEqual(id, homeId))));
        }
        items.add(new TvNavigationAdapter.Item(TvNavigationAdapter.KIND_LANDSCAPES, null, Localization.translate("Landscapes")));
        items.add(new TvNavigationAdapter.Item(TvNavigationAdapter.KIND_SETTINGS, null, Localization.translate("Settings")));
        adapter.setItems(items);
        // Selection is set after the rows and on the resolved id, so it matches the ids stored in
        // the rows.
        adapter.setSelectedLocationId(locationManager.resolveId(locationManager.getSelectedId()));
    }

    private String formatTitle(String locationId, boolean isHome) {
        // The lookup order is the info collection, then a name from search, then the raw id. An id
        // with neither of the first two shows as itself.
        LocationInfo info = LocationInfoCollection.findById(locationId);
        String name = info != null ? info.getName() : names.get(locationId);
        if (name == null) name = locationId;
        return isHome ? name + " (" + Localization.translate("Home") + ")" : name;
    }

    /**
     * A location found by search joins the recents and becomes the shown location.
     */
    public void addLocation(String locationId, String name) {
        if (locationId == null) return;
        if (name != null) names.put(locationId, name);
        LocationManager2 locationManager = getLocationManager();
        locationManager.addRecent(locationId);
        locationManager.apply();
        // The rows are not rebuilt here. The new recent appears on the next refresh.
        selectLocation(locationId);
    }

    private void selectLocation(String locationId) {
        Log2.log("TvNavigationFragment.selectLocation(), id=" + locationId);
        // As a back stack pop does: the manager selects the location (the home row selects
        // "#home"), then the landscape screen follows the selection.
        LocationManager2 locationManager = getLocationManager();
        // The home location goes to the navigator and the manager as "#home", not as its resolved
        // id. The adapter keeps the resolved id, so the home row stays marked.
        String id = Assertions.areEqual(locationId, locationManager.resolveId("#home")) ? "#home" : locationId;
        TvFragment content = getHome().getContentFragment();
        content.getNavigator().changeRootLocation(id);
        locationManager.switchLocation(id, true);
        locationManager.flushPendingUpdate();
        content.getController().onLocationSwitched(true);
        adapter.setSelectedLocationId(locationId);
    }

    private void deleteLocation(String locationId) {
        if (locationId == null) return;
        LocationManager2 locationManager = getLocationManager();
        // The home location stays in the list.
        if (Assertions.areEqual(locationId, locationManager.resolveId("#home"))) return;
        locationManager.removeRecent(locationId);
        locationManager.apply();
        // The menu is hidden first, and refresh then rebuilds the rows without the removed id.
        // Focus goes back to the list because the delete button it was on is no longer focusable.
        menuView.setHidden(true);
        refresh();
        listView.requestFocus();
    }

    /**
     * Right from the list leaves the panel for the content unless a location menu is there.
     */
    public boolean canMoveFocusRight() {
        // Focus on a location row sets the id, so moving right goes to its menu. On the other rows
        // the id is null and focus leaves the panel.
        return menuView.getLocationId() == null;
    }

    public void handleBack() {
        onFocusLost();
    }

    public void onFocusLost() {
        menuView.setLocationId(null);
        menuView.setHidden(true);
    }

    public void onShownChanged(boolean shown) {
        if (!shown) {
            onFocusLost();
        }
    }

    /**
     * Makes sure the rows exist before the panel slides in.
     */
    public void prepareTransition() {
        if (!loaded) load();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (adapter != null) adapter.setExpanded(expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        // The list of a hidden panel can't take focus, so focus navigation does not enter it.
        listView.setFocusable(shown);
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onItemClick(TvNavigationAdapter.Item item) {
        TvHomeFragment home = getHome();
        switch (item.kind) {
            case TvNavigationAdapter.KIND_SEARCH:
                home.openSearch();
                break;
            case TvNavigationAdapter.KIND_LOCATION:
                selectLocation(item.locationId);
                home.hideNavigationIfShown();
                break;
            case TvNavigationAdapter.KIND_LANDSCAPES:
                LocationManager2 locationManager = getLocationManager();
                // The organizer opens on the landscape of the selected location, which is resolved
                // first so that an alias like "#home" becomes a real id.
                String locationId = locationManager.resolveId(locationManager.getSelectedId());
                home.getContentFragment().openLandscapeOrganizer(HostController.getInstance().getLandscapeManager().findLandscapeId(locationId));
                break;
            case TvNavigationAdapter.KIND_SETTINGS:
                home.openSettings();
                break;
        }
    }

    @Override
    public void onItemFocus(TvNavigationAdapter.Item item, View view) {
        focusView = view;
        boolean isLocation = item.kind == TvNavigationAdapter.KIND_LOCATION;
        // Rows that are not locations clear the id and hide the menu, so moving right from them
        // leaves the panel.
        menuView.setLocationId(isLocation ? item.locationId : null);
        menuView.setHidden(!isLocation);
        if (isLocation) {
            // The menu lines up with the focused row.
            menuView.setTranslationY(view.getTop());
        }
    }
}
