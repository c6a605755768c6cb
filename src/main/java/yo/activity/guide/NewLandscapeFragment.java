/*
 * Shows a vertical list of landscape categories, with each row holding a horizontal list of square
 * thumbnails. The view model loads categories and reports them through its categories signal to
 * dataObserver, which fills the category adapter and swaps the progress bar for the list. The
 * inner lists share one recycled view pool and a thumbnail loader sized to the computed cell size.
 * Tapping a thumbnail asks the view model to select it and clears reloadNeeded, which is passed to
 * the loader when the view is destroyed.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actions.CoverSizeCalculator;

import app.actionmode.CategoryViewItem;
import app.actionmode.LandscapeViewItem;
import app.guide.NewLandscapeViewModel;
import app.image.ThumbnailLoader;

import app.config2.Log2;

import java.util.Collections;
import java.util.List;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Point2;

import yo.app.R;

public class NewLandscapeFragment extends Fragment {
	private RecyclerView categoriesView;
	private View progressBar;
	private ThumbnailLoader imageLoader;
	private int landscapeSize;
	private NewLandscapeViewModel viewModel;
	private CategoryAdapter categoryAdapter;

	/**
	 * Replaces the adapter's list wholesale and redraws all rows; an empty list leaves the
	 * category view visible but empty.
	 */
	private void onLandscapesLoaded(List<CategoryViewItem> categories) {
		setLoadingState(false);

		categoryAdapter.categories = categories;
		categoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Exactly one of the progress bar and the category list is visible at a time.
	 */
	private void setLoadingState(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		categoriesView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	private EventListener<List<CategoryViewItem>> dataObserver = new EventListener<List<CategoryViewItem>>() {
		@Override
		public void onEvent(List<CategoryViewItem> data) {
			onLandscapesLoaded(data);
		}
	};
	/**
	 * Shared by every horizontal list, so thumbnail views scrolled out of one category can be
	 * reused in another.
	 */
	private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
	/**
	 * Stays true until a landscape is clicked, and is handed to the loader's dispose in
	 * onDestroyView.
	 */
	private boolean reloadNeeded = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_landscapes_fragment, container, false);

		// One cell size drives both the thumbnail decode size and each item's width and height,
		// keeping them square and in step.
		landscapeSize = CoverSizeCalculator.INSTANCE.calcCellSize(getActivity());

		imageLoader = new ThumbnailLoader(getActivity());
		imageLoader.setThumbnailSize(new Point2(landscapeSize, landscapeSize));

		progressBar = view.findViewById(R.id.progress_bar);
		categoriesView = view.findViewById(R.id.categories);
		categoriesView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

		viewModel = ViewModelProviders.of(this).get(NewLandscapeViewModel.class);
		// The observer is attached before loadCategories so a result delivered during that call
		// still reaches the adapter; onDestroyView removes it so updates stop once the view is
		// gone.
		viewModel.getCategories().add(dataObserver);

		// Starts empty so the list can be attached before any data arrives.
		categoryAdapter = new CategoryAdapter(Collections.emptyList());
		categoriesView.setAdapter(categoryAdapter);

		viewModel.loadCategories();

		return view;
	}

	@Override
	public void onDestroyView() {
		Log2.info("NewLandscapeFragment", "onDestroyView");
		imageLoader.dispose(reloadNeeded);
		viewModel.getCategories().remove(dataObserver);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log2.info("NewLandscapeFragment", "onStart");
	}

	private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

		private List<CategoryViewItem> categories;

		public CategoryAdapter(List<CategoryViewItem> categories) {
			this.categories = categories;
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}

		@Override
		public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
			holder.bindCategory(position, categories.get(position));
		}

		@NonNull
		@Override
		public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.new_landscapes_category_view_item, parent, false);

			return new CategoryViewHolder(view);
		}
	}

	private class CategoryViewHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final RecyclerView landscapeList;

		public CategoryViewHolder(@NonNull View itemView) {
			super(itemView);

			title = itemView.findViewById(R.id.title);
			landscapeList = itemView.findViewById(R.id.list);
			landscapeList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
			landscapeList.setRecycledViewPool(sharedViewPool);
			landscapeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);

					// While a horizontal list is scrolling, the outer vertical list's layout is
					// frozen, and it is unfrozen once scrolling returns to idle.
					categoriesView.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
				}
			});
		}

		public void bindCategory(int itemIndex, CategoryViewItem category) {
			title.setText(category.title);

			// A recycled holder keeps its inner adapter and only swaps its items, so no new
			// adapter is built per bind.
			if (landscapeList.getAdapter() == null) {
				LandscapeAdapter adapter = new LandscapeAdapter(category.items);
				landscapeList.setAdapter(adapter);
			} else {
				((LandscapeAdapter)landscapeList.getAdapter()).setLandscapes(category.items);
			}
		}
	}

	private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {

		private List<LandscapeViewItem> landscapes = Collections.emptyList();

		public LandscapeAdapter(List<LandscapeViewItem> landscapes) {
			this.landscapes = landscapes;
		}

		@Override
		public void onBindViewHolder(@NonNull LandscapeViewHolder holder, int position) {
			holder.bindLandscape(position, landscapes.get(position));
		}

		@Override
		public int getItemCount() {
			return landscapes.size();
		}

		@NonNull
		@Override
		public LandscapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.new_landscapes_landscape_view_item, parent, false);

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Each landscape cell is forced to the computed square size; for example, a cell size
			// of 240 makes a 240 by 240 item.
			lp.width = Math.round(landscapeSize);
			lp.height = Math.round(landscapeSize);

			return new LandscapeViewHolder(view);
		}

		public void setLandscapes(List<LandscapeViewItem> landscapes) {
			this.landscapes = landscapes;
			notifyDataSetChanged();
		}
	}

	private class LandscapeViewHolder extends RecyclerView.ViewHolder {

		private final ImageView thumbnail;

		public LandscapeViewHolder(@NonNull View itemView) {
			super(itemView);

			thumbnail = itemView.findViewById(R.id.thumbnail);
		}

		private void onItemClicked(LandscapeViewItem item, View view) {
			reloadNeeded = false;
			viewModel.selectLandscape(item);
		}

		public void bindLandscape(int position, LandscapeViewItem item) {
			String path = item.getThumbnailPath();

			// The placeholder is set first so a recycled view never shows the previous item's
			// thumbnail; items with a null or empty path keep the placeholder.
			thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);

			if (!TextUtils.isEmpty(path)) {
				imageLoader.loadThumbnail(position, item, thumbnail);
			}

			// The listener is rebound on each bind so a click always refers to the item currently
			// shown.
			itemView.setOnClickListener(view -> onItemClicked(item, view));
		}
	}
}
