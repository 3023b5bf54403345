// Stand-in for the expandable RecyclerView library's adapter (com.thoughtbot.expandablerecyclerview),
// which no reachable registry serves: shows the groups as a flat list (each group row followed by its
// children while expanded); a click on a group row expands or collapses it. All groups start collapsed.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Flattens the groups into one row list: each group row is followed by its children while that
 * group is expanded. unflatten maps a position back by walking the groups in order. A group click
 * flips that group's flag and notifies the inserted or removed child range. Unlike the library,
 * expansion state is neither saved nor restored, and there is no expand/collapse listener or
 * toggle method.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupViewHolder.OnGroupClickListener {

    private static final int TYPE_CHILD = 1;
    private static final int TYPE_GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] pos = unflatten(position);
        ExpandableGroup group = groups.get(pos[0]);
        if (pos[1] < 0)
            onBindGroupViewHolder((GVH) holder, position, group);
        else
            onBindChildViewHolder((CVH) holder, position, group, pos[1]);
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++)
            count += 1 + (expanded[i] ? groups.get(i).getItemCount() : 0);
        return count;
    }

    @Override
    public void onGroupClick(int flatPosition) {
        int group = unflatten(flatPosition)[0];
        int children = groups.get(group).getItemCount();
        expanded[group] = !expanded[group];
        if (expanded[group])
            notifyItemRangeInserted(flatPosition + 1, children);
        else
            notifyItemRangeRemoved(flatPosition + 1, children);
    }

    /** Returns {group index, child index}; the child index is -1 for the group row itself. */
    private int[] unflatten(int flatPosition) {
        int p = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            if (p == 0)
                return new int[]{i, -1};
            p--;
            int shown = expanded[i] ? groups.get(i).getItemCount() : 0;
            if (p < shown)
                return new int[]{i, p};
            p -= shown;
        }
        throw new IndexOutOfBoundsException("position " + flatPosition);
    }
}
