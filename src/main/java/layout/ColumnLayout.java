/*
 * Stacks display objects top to bottom and reports the column's size. layout makes three passes:
 * it sets each item's y while finding the widest width, places each item across the width by
 * alignment, then shifts all items down when overflowMode asks to centre or bottom-align content
 * shorter than the height. Setters, and heights newly stored in the cache, fire invalidateSignal
 * so that listeners can lay out again.
 */
package layout;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

public class ColumnLayout extends LayoutAlgorithm {
    /**
     * Heights by item index while cacheSizes is set: the first real item at an index stores its
     * height, and a null spacer at that same index later advances by that height instead of
     * fixedHeight.
     */
    SparseArray<Float> sizeCache = new SparseArray<>();

    float itemSpacing = 0;
    float offset = 0;
    float paddingEnd = 0;
    float endOffset = 0;
    float paddingStart = 0;
    /**
     * Only 2 (centre) and 3 (bottom) shift content that is shorter than the height; any other
     * value leaves it at the top.
     */
    int overflowMode = 1;
    /**
     * 5 centres, 6 right-aligns and 7 stretches items; any other value, the default 4 included,
     * puts them at the left padding.
     */
    int alignment = 4;
    boolean enabled = true;
    boolean cacheSizes = false;
    float cachedExtent = -1;
    /**
     * When zero or more and cacheSizes is off, each real item is resized to this height.
     */
    float fixedHeight = -1;
    /**
     * Non-null items of one call; it is cleared at the start and end of layout, so it keeps no
     * items between calls.
     */
    private ArrayList<DisplayObject> visibleItems = new ArrayList<>();

    @Override
    public LayoutResult layout(ArrayList<DisplayObject> items, LayoutBounds bounds, LayoutResult res) {
        float startX = bounds != null ? bounds.x : 0;
        float y = 0;
        float startY = bounds != null ? bounds.y : 0;
        float minWidth = bounds != null ? bounds.minWidth : 0;
        float minHeight = bounds != null ? bounds.minHeight : 0;
        float maxWidth = bounds != null ? bounds.maxWidth : Float.POSITIVE_INFINITY;
        float maxHeight = bounds != null ? bounds.maxHeight : Float.POSITIVE_INFINITY;
        float boundsWidth = bounds != null ? bounds.width : Float.NaN;
        float boundsHeight = bounds != null ? bounds.height : Float.NaN;

        this.visibleItems.clear();

        float maxDimension = this.enabled ? this.cachedExtent : 0;
        // offset is space above the first item, and it counts in the reported height.
        y += (startY + this.offset);

        int n = items.size();

        for (int i = 0; i < n; ++i) {
            DisplayObject item = items.get(i);

            // Null entries are spacers only when enabled: they take up height but are not placed
            // or collected for the later passes.
            if (this.enabled && item == null) {
                // treat as spacer

                float h;

                if (this.cacheSizes && !Float.isNaN(this.sizeCache.get(i, Float.NaN))) {
                    h = this.sizeCache.get(i, Float.NaN) + this.itemSpacing;
                } else {
                    h = this.fixedHeight + this.itemSpacing;
                }

                y += h;

                continue;
            }

            // Only positions are floored to whole pixels; y keeps its fraction, so rounding does
            // not build up down the column.
            float y0 = (float) Math.floor(y);

            item.setY(y0);

            if (this.enabled) {
                if (this.cacheSizes) {
                    // Only the first height seen at an index is stored, and storing it fires
                    // invalidateSignal.
                    if (Float.isNaN(this.sizeCache.get(i, Float.NaN))) {
                        this.sizeCache.put(i, DisplayObjectUtils.INSTANCE.heightOf(item));
                        this.invalidateSignal.dispatch(null);
                    }
                } else if (this.fixedHeight >= 0) {
                    DisplayObjectUtils.INSTANCE.setSizedHeight(item, this.fixedHeight);
                }
            }

            // Measured after any resize above, so fixedHeight takes effect in this same pass.
            y += (DisplayObjectUtils.INSTANCE.heightOf(item) + this.itemSpacing);
            maxDimension = Math.max(maxDimension, DisplayObjectUtils.INSTANCE.widthOf(item));

            if (this.enabled) {
                this.visibleItems.add(item);
            }
        }

        ArrayList<DisplayObject> actualItems = this.enabled ? this.visibleItems : items;
        float totalExtent = maxDimension + this.paddingStart + this.paddingEnd;
        // Without a bounds width, the content width is clamped between minWidth and maxWidth: a
        // widest item of 120 with paddings 10 and 10 gives 140.
        float w = Float.isNaN(boundsWidth) ? Math.min(maxWidth, Math.max(minWidth, totalExtent)) : boundsWidth;

        n = actualItems.size();

        for (int i = 0; i < n; ++i) {
            DisplayObject item = actualItems.get(i);

            switch (this.alignment) {
                default:
                    item.setX((float) Math.floor(startX + this.paddingStart));

                    break;
                case 5:
                    // With w 200, paddings 10 and 10, and an item 50 wide at startX 0, x is
                    // floor(10 + (200 - 20 - 50) / 2) = 75.
                    item.setX((float) Math.floor(startX + this.paddingStart + (w - this.paddingStart - this.paddingEnd - DisplayObjectUtils.INSTANCE.widthOf(item)) / 2));
                    break;
                case 6:
                    item.setX((float) Math.floor(startX + w - this.paddingEnd - DisplayObjectUtils.INSTANCE.widthOf(item)));
                    break;
                case 7:
                    item.setX((float) Math.floor(startX + this.paddingStart));
                    DisplayObjectUtils.INSTANCE.setSizedWidth(item, w - this.paddingStart - this.paddingEnd);
                    break;
            }
        }

        // y ends one itemSpacing past the last item, so that spacing is taken back and endOffset
        // added: offset 5, two items 20 high, spacing 4 and endOffset 5 give 5 + 24 + 24 - 4 + 5 =
        // 54.
        float overflow = y - this.itemSpacing + this.endOffset - startY;
        float h = Float.isNaN(boundsHeight) ? Math.min(maxHeight, Math.max(minHeight, overflow)) : boundsHeight;

        float layoutDistribution = 0;

        // With a height of 100 and content of 54, mode 2 shifts items down by 23 and mode 3 by 46;
        // content at or over the height is not moved.
        if (overflow < h) {
            if (this.overflowMode == 3) {
                layoutDistribution = h - overflow;
            } else if (this.overflowMode == 2) {
                layoutDistribution = (h - overflow) / 2;
            }

            if (layoutDistribution != 0) {
                for (int i = 0; i < n; i++) {
                    DisplayObject d = actualItems.get(i);

                    d.setY((float) Math.floor(d.getY() + layoutDistribution));
                }
            }
        }

        this.visibleItems.clear();

        LayoutResult r = res == null ? new LayoutResult() : res;

        // The width goes in overflow: all of w when stretching, otherwise the unclamped content
        // width; extent is the unclamped content height, not h.
        r.overflow = this.alignment == 7 ? w : totalExtent;
        r.extent = overflow;

        return r;
    }

    /**
     * Like every setter here, it returns without firing invalidateSignal when the value is
     * unchanged.
     */
    public void setItemSpacing(float v) {
        if (this.itemSpacing == v) {
            return;
        }

        this.itemSpacing = v;
        this.invalidateSignal.dispatch(null);
    }

    public void setAlignment(int v) {
        if (this.alignment == v) {
            return;
        }

        this.alignment = v;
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

    public void setOffset(float v) {
        if (v == this.offset) {
            return;
        }

        this.offset = v;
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
     * The gap of the base layout, and spacing, are the item spacing here.
     */
    @Override
    public void setGap(float v) {
        this.setItemSpacing(v);
    }

    public void setSpacing(float v) {
        this.setItemSpacing(v);
    }

    /**
     * The top margin is the offset before the first item.
     */
    public void setTopMargin(float v) {
        this.setOffset(v);
    }

    /**
     * Pads all four sides: the side paddings and the offsets before the first and after the last
     * item.
     */
    @Override
    public void setPadding(float v) {
        this.setPaddingStart(v);
        // There is no setPaddingEnd here, so the end padding is set inline with the same check;
        // one call can fire up to four signals.
        if (v != this.paddingEnd) {
            this.paddingEnd = v;
            this.invalidateSignal.dispatch(null);
        }
        this.setOffset(v);
        this.setEndOffset(v);
    }
}
