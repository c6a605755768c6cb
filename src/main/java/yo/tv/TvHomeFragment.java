/*
 * Hosts the TV home screen as two child fragments: a navigation panel in the left dock and a
 * content panel. It routes D-pad focus, back presses, and search and settings results between
 * them. When focus enters the navigation dock the panel is shown, and when it enters the content
 * dock the panel is hidden; both go through setNavigationShown. On API 21+ that runs a scene
 * transition, and otherwise it applies the final state at once. The transition field is non-null
 * while an animation runs, and the focus listeners ignore changes until it clears. onCreateView
 * must run before onStart and the other methods, since it creates or recovers the child fragments
 * and scenes they use.
 */
package yo.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;

import app.location.LocationManager2;

import app.config2.Analytics;
import app.config2.ErrorReporter;
import app.config2.DebugFlags;

import app.core.HostController;

import kotlin.Unit;

import app.main.AppBase;

import app.backstack.HostFragment;

import server.ServerConfig;

import app.i18n.Localization;

import app.config2.Log2;

import yo.app.R;
import yo.tv.settings.TvSettingsActivity;

public class TvHomeFragment extends HostFragment {
	/**
	 * While a transition runs, focus stays on the current view. Moving right from the navigation
	 * panel, when that panel allows it, hands focus to the content panel's root view; in every
	 * other case null is returned to the layout.
	 */
	private final TvRootFragmentLayout.OnFocusSearchListener focusSearchListener = new TvRootFragmentLayout.OnFocusSearchListener() {
		@Override
		public View onFocusSearch(View focused, int direction) {
			if (isTransitioning()) {
				return focused;
			}
			if (direction == View.FOCUS_RIGHT && navigationFragment.canMoveFocusRight()) {
				return contentFragment.getView();
			}
			return null;
		}
	};

	private final TvRootFragmentLayout.OnChildFocusListener childFocusListener = new TvRootFragmentLayout.OnChildFocusListener() {
		@Override
		public boolean handleFocusInDescendants(int direction, Rect previouslyFocusedRect) {
			// After child state is saved, the request is reported as handled so no panel gains
			// focus or changes visibility.
			if (getChildFragmentManager().isStateSaved()) return true;

			// The navigation panel gets the first chance only while it is shown; otherwise the
			// content panel is tried, and false is returned if neither view accepts focus.
			if (navigationShown && navigationFragment.getView() != null && navigationFragment.getView().requestFocus(direction, previouslyFocusedRect))
				return true;

			if (contentFragment.getView() != null && contentFragment.getView().requestFocus(direction, previouslyFocusedRect)) return true;

			return false;
		}

		@Override
		public void onChildFocusChanged(View parent, View child) {
			if (getChildFragmentManager().isStateSaved()) return;
			if (isTransitioning()) return;

			// The parent's id tells which dock gained focus: focus in content hides a shown panel,
			// and focus in navigation shows a hidden one.
			int containerId = parent.getId();

			if (containerId == R.id.tv_content_dock) {
				if (navigationShown) {
					contentFragment.getView().requestFocus();

					navigationFragment.onFocusLost();

					setNavigationShown(false);
				}
			} else if (containerId == R.id.tv_navigation_dock) {
				if (!navigationShown) {
					setNavigationShown(true);
				}
			}
		}
	};

	/**
	 * Cleared on the first onStart, so the initial panel margin and content focus are applied once
	 * per fragment instance.
	 */
	private boolean needsInitialFocus = true;
	private boolean navigationShown = false;

	private TvRootFragmentLayout rootLayout;

	private TvNavigationFragment navigationFragment;
	private TvFragment contentFragment;
	private int navigationWidth;
	/**
	 * Scenes built in onCreateView whose enter actions expand or collapse the panel.
	 */
	private Object navigationInTransition;
	private Object navigationOutTransition;
	/**
	 * Holds the loaded transition while the panel animates and is null otherwise; isTransitioning
	 * and hasPendingChanges read it.
	 */
	private Object transition;

	/**
	 * Only loads the transition and attaches an end listener; setNavigationShown starts it. Below
	 * API 21 the field stays null, so the caller applies the change immediately. If loading
	 * throws, the error is reported, and a hide still makes the panel gone and refocuses the
	 * content.
	 */
	private void animateNavigation(final boolean show) {
		// Cleared first so a transition left over from an earlier call is never run again.
		transition = null;
        if (Build.VERSION.SDK_INT < 21) return;

		Object t;
		try {
			transition = t = TransitionHelper.loadTransition(getActivity(), show ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
		} catch (Exception e) {
			if (!show) {
				navigationFragment.getView().setVisibility(View.GONE);
				contentFragment.getView().requestFocus();
			}
			ErrorReporter.report(e);
			return;
		}
		TransitionHelper.addTransitionListener(t, new TransitionListener() {
			@Override
			public void onTransitionEnd(Object transition) {
				// Clearing the field ends isTransitioning, which lets the focus listeners act
				// again. On a hide, the panel becomes gone only after the slide-out has finished.
				TvHomeFragment.this.transition = null;
				navigationFragment.onShownChanged(show);

				if (!show) {
					navigationFragment.getView().setVisibility(View.GONE);
					contentFragment.getView().requestFocus();
				}
			}

			@Override
			public void onTransitionStart(Object transition) {

			}
		});
	}

	private boolean isTransitioning() {
		return transition != null;
	}

	/**
	 * True while the navigation panel is sliding in or out.
	 */
	@Override
	public boolean hasPendingChanges() {
		return isTransitioning();
	}

	/**
	 * Returns Unit so it can be the body of the lambda posted from onBackPressed; the value
	 * returned is null.
	 */
	private static Unit stopPlayback(AppBase controller) {
		controller.getAdsHelper().stop();
		return null;
	}

	private void expandNavigation() {
		setNavigationState(true);
	}

	private void collapseNavigation() {
		setNavigationState(false);
	}

	/**
	 * Adds the location chosen in search to the navigation list, loading the list first if needed,
	 * then refreshes it and hides the panel.
	 */
	private void selectLocation(String locationId, String name) {
		if (!navigationFragment.isLoaded()) {
			navigationFragment.load();
		}

		navigationFragment.addLocation(locationId, name);
		navigationFragment.refresh();

		hideNavigationIfShown();
	}

	private void onSettingsResult(int resultCode, Intent data) {
		scrollContentToTop(resultCode);
	}

	private void scrollContentToTop(int resultCode) {
		// Settings result code 1 scrolls the content list back to position 0; any other code
		// leaves it where it is.
		if (resultCode == 1) {
			contentFragment.getController().selectPosition(0);
		}
	}

	private void updateNavigationMargin(boolean shown) {
		View view = navigationFragment.getView();
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// When hidden, the start margin is one less than minus the panel width. For example, a
		// width of 300 px gives a margin of -299, so one pixel of the panel stays inside the
		// layout; when shown, the margin is 0.
		p.setMarginStart(shown ? 0 : -navigationWidth + 1);
		view.setLayoutParams(p);
	}

	/**
	 * Applies the expanded state and the margin together; it is called directly and as the enter
	 * action of both scenes.
	 */
	private void setNavigationState(boolean shown) {
		navigationFragment.setExpanded(shown);
		updateNavigationMargin(shown);
	}

	private void setNavigationShown(boolean shown) {
		// After state is saved the call does nothing, and navigationShown keeps its old value.
		if (getFragmentManager().isStateSaved()) return;

		navigationShown = shown;

		if (shown) {
			// Made visible before the transition so the slide-in has a visible view to animate.
			navigationFragment.getView().setVisibility(View.VISIBLE);
		}

		navigationFragment.setShown(shown);

		navigationFragment.prepareTransition();

		animateNavigation(navigationShown);

		// With no transition loaded, the final state, visibility and onShownChanged are applied
		// here rather than in the end listener.
		if (transition != null) {
			TransitionHelper.runTransition(shown ? navigationInTransition : navigationOutTransition, transition);
		} else {
			setNavigationState(shown);

			navigationFragment.getView().setVisibility(shown ? View.VISIBLE : View.GONE);
			if (!shown) {
				contentFragment.getView().requestFocus();
			}

			navigationFragment.onShownChanged(shown);
		}

	}

	public TvFragment getContentFragment() {
		return contentFragment;
	}

	public void focusCurrentLocation() {
		if (!navigationFragment.isLoaded()) {
			navigationFragment.load();
		}
		navigationFragment.getView().setVisibility(View.VISIBLE);

		// The home id is resolved through the location manager before it is looked up in the
		// adapter; if indexOf returns -1, the miss is only logged and the list is not scrolled.
		LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
		String locationId = locationManager.getHomeId();
		locationId = locationManager.resolveId(locationId);

		TvNavigationAdapter adapter = (TvNavigationAdapter)navigationFragment.getListView().getAdapter();
		int newIndex = adapter.indexOf(locationId);
		if (newIndex != -1) {
			navigationFragment.getListView().scrollToPosition(newIndex);
		} else {
			Log2.log("location not found, id=" + locationId);
		}

		navigationFragment.getListView().requestFocus(View.FOCUS_LEFT);
	}

	/**
	 * Uses request code 0; onActivityResult reads extraLocationId and extraName from the result.
	 */
	public void openSearch() {
		contentFragment.onPrepareLandscapeList();

		Intent intent = new Intent(getActivity(), TvSearchActivity.class);
		intent.putExtra("extraLocationServerUrl", ServerConfig.getLocationServerUrl());
		intent.putExtra("extraLanguage", Localization.toLanguageCode(Localization.getLanguage()));
		startActivityForResult(intent, 0);
	}

	public void openSettings() {
		contentFragment.onPrepareLandscapeList();

        startActivityForResult(new Intent(getActivity(), TvSettingsActivity.class), 1);
	}

	public boolean onBackPressed() {
		// With DebugFlags.enabled, back only posts a stop of ads playback to the controller's
		// thread and is always consumed.
		if (DebugFlags.enabled) {
			AppBase controller = contentFragment.getController();
			controller.getThreadController().post(() -> stopPlayback(controller));
			return true;
		}

		if (navigationShown) {
			navigationFragment.handleBack();

			hideNavigationIfShown();
			return true;
		}

		// Back is consumed only when the content fragment steps back; otherwise the host handles it.
		return contentFragment != null && contentFragment.navigateBack();
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		contentFragment.onViewIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A search result (code 0) restores the content list and, when data is present, selects
		// the returned location; this branch then reaches the super call, while a settings result
		// (code 1) returns before it.
		if (requestCode == 0) {
			contentFragment.onLandscapeLoaded();

			if (data == null) return;

			String locationId = data.getStringExtra("extraLocationId");
			String name = data.getStringExtra("extraName");
			selectLocation(locationId, name);
		}

		if (requestCode == 1) {
			contentFragment.onLandscapeLoaded();
			onSettingsResult(resultCode, data);
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once here; updateNavigationMargin relies on it to hide the panel.
		navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);

		Analytics.logEvent("tv_launch", null);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If a fragment is already in the content dock, the child fragments were restored, so they
		// are looked up instead of being created again.
		if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
			navigationFragment = new TvNavigationFragment();
			contentFragment = new TvFragment();

			getChildFragmentManager().beginTransaction()
					.replace(R.id.tv_navigation_dock, navigationFragment)
					.replace(R.id.tv_content_dock, contentFragment)
					.commit();
		} else {
			navigationFragment = (TvNavigationFragment)getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
			contentFragment = (TvFragment)getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
		}

		rootLayout = (TvRootFragmentLayout)inflater.inflate(R.layout.tv_root_fragment, container, false);
		rootLayout.setOnChildFocusListener(childFocusListener);
		rootLayout.setOnFocusSearchListener(focusSearchListener);

		// runTransition later animates from the current layout to the state that these enter
		// actions set.
		navigationInTransition = TransitionHelper.createScene(rootLayout, () -> TvHomeFragment.this.expandNavigation());
		navigationOutTransition = TransitionHelper.createScene(rootLayout, () -> TvHomeFragment.this.collapseNavigation());

		return rootLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (needsInitialFocus) {
			needsInitialFocus = false;

			setNavigationState(navigationShown);
			contentFragment.getView().requestFocus();
		}
	}

	@Override
	public void setBusy(boolean visible) {
		
	}

	public void hideNavigationIfShown() {
		if (!navigationShown) return;

		setNavigationShown(false);
	}
}
