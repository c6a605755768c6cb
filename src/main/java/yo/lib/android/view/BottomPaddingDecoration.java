/*
 * Adds an 80 dp gap under the last adapter item of a RecyclerView and gives every other item zero
 * offsets. The dp value is turned into pixels once, when the decoration is built.
 */
package yo.lib.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves free space under the last item of a list, so the last row can scroll above a floating
 * bottom bar or button.
 */
public class BottomPaddingDecoration extends RecyclerView.ItemDecoration {
    private static final int PADDING_DP = 80;
    private final int bottomPadding;

    public BottomPaddingDecoration(Context context) {
        // The conversion uses the screen density, so 80 dp becomes 200 px at density 2.5.
        bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // A view with no adapter position (NO_POSITION) gets no gap. With 5 items, only position 4
        // passes this check.
        if (adapter != null && position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1) {
            outRect.set(0, 0, 0, bottomPadding);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
