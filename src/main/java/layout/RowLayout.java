/*
 * Lays display objects out left to right in one line, or right to left when reversed is set and
 * the locale is right-to-left, and reports the row's size. layout first advances x across items
 * and spacers while finding the tallest height. It then places each item vertically by alignment,
 * and finally shifts every item right when overflowMode asks to centre or right-align content
 * narrower than the width. Setters store a changed value and fire invalidateSignal, and layout
 * also fires it when it caches a new width.
 */
package layout;

import android.util.SparseArray;

import java.util.ArrayList;

import app.i18n.Localization;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

public class RowLayout extends LayoutAlgorithm {
	/**
	 * Widths by item index while cacheSizes is set: the first real item at an index stores its
	 * width, and a null spacer at that same index later advances by that width instead of
	 * fixedWidth.
	 */
	SparseArray<Float> sizeCache = new SparseArray<>();

	float itemSpacing = 0;
	private ArrayList<DisplayObject> visibleItems = new ArrayList<>();
	/**
	 * Mirrors the row only while Localization.isRtl is also true.
	 */
	public boolean reversed = false;
	/**
	 * When set, items are centred vertically whatever the alignment.
	 */
	public boolean centerVertically = false;

	/**
	 * paddingStart and paddingEnd pad the top and bottom of the row; offset and endOffset are the
	 * space before the first item and after the last.
	 */
	private float paddingStart = 0;
	private float paddingEnd = 0;
	private float offset = 0;
	private float endOffset = 0;
	/**
	 * 2 centres, 3 bottom-aligns and 4 stretches items to the row height; any other value, the
	 * default 1 included, puts them at the top padding.
	 */
	private int alignment = 1;
	/**
	 * Only 6 (centre) and 7 (right-align) shift content that is narrower than the width; the
	 * default 5 leaves it where it was placed.
	 */
	private int overflowMode = 5;
	private boolean enabled = true;
	private boolean cacheSizes = false;

	private float fixedWidth = -1;
	private float cachedExtent = -1;

	@Override
	public LayoutResult layout(ArrayList<DisplayObject> items, LayoutBounds bounds, LayoutResult res) {
		// dir is -1 in right-to-left mode, so every advance along x, the offset included, runs
		// toward smaller x from startX.
		boolean rtl = this.reversed && Localization.isRtl;
		float dir = rtl ? -1 : 1;
		float x = 0;
		float startX = bounds != null ? bounds.x : 0;
		float startY = bounds != null ? bounds.y : 0;
		float minWidth = bounds != null ? bounds.minWidth : 0;
		float minHeight = bounds != null ? bounds.minHeight : 0;
		float maxWidth = bounds != null ? bounds.maxWidth : Float.POSITIVE_INFINITY;
		float maxHeight = bounds != null ? bounds.maxHeight : Float.POSITIVE_INFINITY;
		float boundsWidth = bounds != null ? bounds.width : Float.NaN;
		float boundsHeight = bounds != null ? bounds.height : Float.NaN;

		this.visibleItems.clear();

		float maxDimension = this.enabled ? this.cachedExtent : 0;
		x += (startX + this.offset * dir);

		int n = items.size();

		for (int i = 0; i < n; i++) {
			DisplayObject item = items.get(i);

			float wi = DisplayObjectUtils.INSTANCE.widthOf(item);

			if (this.enabled && item == null) {
				// spacer
				float w;
				if (this.cacheSizes && !Float.isNaN(this.sizeCache.get(i, Float.NaN))) {
					w = this.sizeCache.get(i, Float.NaN) + this.itemSpacing;
				} else {
					w = this.fixedWidth + this.itemSpacing;
				}
				x += (w * dir);
				continue;
			}

			float x0 = (float) Math.floor(x);

			// In right-to-left mode x marks the item's right edge, so the item is placed one width
			// further left.
			if (rtl) {
				x0 -= wi;
			}

			item.setX(x0);

			if (this.enabled) {
				if (this.cacheSizes) {
					if (Float.isNaN(this.sizeCache.get(i, Float.NaN))) {
						this.sizeCache.put(i, wi);
						this.invalidateSignal.dispatch(null);
					}
				} else if (this.fixedWidth >= 0) {
					DisplayObjectUtils.INSTANCE.setSizedWidth(item, this.fixedWidth);
				}
			}

			x += ((wi + this.itemSpacing) * dir);
			maxDimension = Math.max(maxDimension, DisplayObjectUtils.INSTANCE.heightOf(item));

			if (this.enabled) {
				this.visibleItems.add(item);
			}
		}

		ArrayList<DisplayObject> actualItems = this.enabled ? this.visibleItems : items;
		float totalExtent = maxDimension + this.paddingStart + this.paddingEnd;

		float h = Float.isNaN(boundsHeight) ? Math.min(maxHeight, Math.max(minHeight, totalExtent)) : boundsHeight;

		n = actualItems.size();

		for (int i = 0; i < n; i++) {
			DisplayObject item = actualItems.get(i);

			// centerVertically overrides the alignment only for placement; the reported extent
			// still follows alignment.
			switch (this.centerVertically ? 2 : this.alignment) {
				default:
					item.setY((float) Math.floor(startY + this.paddingStart));
					break;
				case 2:
					// With h 60, paddings 5 and 5, and an item 20 high at startY 0, y is floor(5 +
					// (60 - 10 - 20) / 2) = 20.
					item.setY((float) Math.floor(startY + this.paddingStart + (h - this.paddingStart - this.paddingEnd - DisplayObjectUtils.INSTANCE.heightOf(item)) / 2));
					break;
				case 3:
					item.setY((float) Math.floor(startY + h - this.paddingEnd - DisplayObjectUtils.INSTANCE.heightOf(item)));
					break;
				case 4:
					item.setY((float) Math.floor(startY + this.paddingStart));
					DisplayObjectUtils.INSTANCE.setSizedHeight(item, h - this.paddingStart - this.paddingEnd);
					break;
			}
		}

		// x ends one itemSpacing past the last item, so that spacing is taken back and endOffset
		// added in the row's direction, and abs keeps the width positive when right-to-left. For
		// example, offset 4, items 30 and 40 wide, spacing 6 and endOffset 4 give x = 86 and a
		// width of 84.
		float overflow = Math.abs(x - (this.itemSpacing - this.endOffset) * dir - startX);
		float w = Float.isNaN(boundsWidth) ? Math.min(maxWidth, Math.max(minWidth, overflow)) : boundsWidth;
		float layoutDistribution = 0;

		// With w 100 and a content width of 84, mode 6 shifts items by 8 and mode 7 by 16.
		if (overflow < w) {
			if (this.overflowMode == 7) {
				layoutDistribution = w - overflow;
			} else if (this.overflowMode == 6) {
				layoutDistribution = (w - overflow) / 2;
			}

			if (layoutDistribution != 0) {
				for (int i = 0; i < n; i++) {
					DisplayObject d = actualItems.get(i);

					d.setX((float) Math.floor(d.getX() + layoutDistribution));
				}
			}
		}

		this.visibleItems.clear();

		LayoutResult r = res == null ? new LayoutResult() : res;

		r.overflow = overflow;
		// The full h when stretching, since items then fill it; otherwise the tallest item plus
		// paddings before bounds clamp it.
		r.extent = this.alignment == 4 ? h : totalExtent;

		return r;
	}

	public void setItemSpacing(float v) {
		if (this.itemSpacing == v) {
			return;
		}

		this.itemSpacing = v;
		this.invalidateSignal.dispatch(null);
	}

	public void setOverflowMode(int v) {
		if (this.overflowMode == v) {
			return;
		}

		this.overflowMode = v;
		this.invalidateSignal.dispatch(null);
	}

	/**
	 * Sets both end spaces and both paddings to one value; each changed value fires its own
	 * signal.
	 */
	public void setInsets(float insets) {
		this.setOffset(insets);
		this.setEndOffset(insets);
		this.setPaddingStart(insets);
		this.setPaddingEnd(insets);
	}

	public void setPaddingEnd(float v) {
		if (v == this.paddingEnd) {
			return;
		}

		this.paddingEnd = v;
		this.invalidateSignal.dispatch(null);
	}

	public void setOffset(float v) {
		if (v == this.offset) {
			return;
		}

		this.offset = v;
		this.invalidateSignal.dispatch(null);
	}

	public void setEndOffset(float v) {
		if (v == this.endOffset) {
			return;
		}

		this.endOffset = v;
		this.invalidateSignal.dispatch(null);
	}

	public void setPaddingStart(float v) {
		if (v == this.paddingStart) {
			return;
		}

		this.paddingStart = v;
		this.invalidateSignal.dispatch(null);
	}

	public void setAlignment(int v) {
		if (v == this.alignment) {
			return;
		}

		this.alignment = v;
		this.invalidateSignal.dispatch(null);
	}

	/**
	 * The gap of the base layout is the item spacing here.
	 */
	@Override
	public void setGap(float v) {
		this.setItemSpacing(v);
	}

	/**
	 * Routes to setInsets, so the base class's padding fields are not changed.
	 */
	@Override
	public void setPadding(float v) {
		this.setInsets(v);
	}
}
