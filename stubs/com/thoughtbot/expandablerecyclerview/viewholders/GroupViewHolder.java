// Stand-in for expandablerecyclerview (com.thoughtbot:expandablerecyclerview, not served here): the
// view holder of a group row; a click on the row is passed to the OnGroupClickListener (the
// adapter), which expands or collapses the group and calls expand()/collapse() on rebinding.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onGroupClick(position);
            }
        }
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    /** Called when the group is bound (or rebound) in the expanded state. */
    public void expand() {
    }

    /** Called when the group is bound (or rebound) in the collapsed state. */
    public void collapse() {
    }
}
