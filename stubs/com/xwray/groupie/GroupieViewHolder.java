// Stand-in for GroupieViewHolder of Groupie (not served here): the RecyclerView holder of one
// item's view.
package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupieViewHolder extends RecyclerView.ViewHolder {
    public GroupieViewHolder(View rootView) {
        super(rootView);
    }

    public View getRoot() {
        return itemView;
    }
}
