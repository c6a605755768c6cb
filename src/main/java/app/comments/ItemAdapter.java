/*
 * Adapts comment rows with stable ids, each being the hash of the object a CommentItem wraps, so
 * every row must be a CommentItem or the cast fails.
 */
package app.comments;

import recycler.BaseItemAdapter;
import com.xwray.groupie.GroupieViewHolder;

public final class ItemAdapter extends BaseItemAdapter<GroupieViewHolder> {

    public ItemAdapter() {
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        CommentItem item = (CommentItem) getItem(position);
        return item.getItem().hashCode();
    }
}
