/*
 * Callbacks for comment rows: view creation and binding pass a CommentNode, while insertion and
 * removal pass the CommentItem at an index.
 */
package app.comments;

import android.view.View;

import app.comments2.CommentNode;

public interface ItemListener {

    void onItemViewCreated(View view, int viewType, CommentNode item);

    void onItemBound(int index, CommentNode item);

    void onItemInserted(int index, CommentItem item);

    void onItemRemoved(int index, CommentItem item);
}
