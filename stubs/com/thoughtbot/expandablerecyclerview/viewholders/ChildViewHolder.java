// Stand-in for the expandable RecyclerView library's child row holder
// (com.thoughtbot.expandablerecyclerview), which no reachable registry serves.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
