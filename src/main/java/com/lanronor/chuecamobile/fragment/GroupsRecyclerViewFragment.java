/*
 * Lists the names of the channels the shared Server has joined, reading them again whenever the
 * fragment resumes or, while it is started, a new-conversation, remove-conversation or status
 * event arrives. Row taps and remove buttons act on the channel name of that row, the remove going
 * to the host through OnGroupListener. The host is also asked to hide its splash when a
 * new-conversation event names a channel in the list.
 */
package com.lanronor.chuecamobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.eb.ConversationNewMessage;
import com.lanronor.chuecamobile.eb.ConversationRemoveMessage;
import com.lanronor.chuecamobile.eb.ServerStatusMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Tab with the channels joined on the shared Server. A tap opens the channel screen and the remove
 * button asks the host to part the channel; a newly joined channel asks the host to hide its splash.
 */
public class GroupsRecyclerViewFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach casts the context to it, so attaching to any
     * other activity throws a ClassCastException.
     */
    public interface OnGroupListener {
        void OnRemoveGroup(String name);

        void hideSplash();
    }

    private OnGroupListener listener;
    /**
     * Reassigned on each refresh to the list the Server returns, and the adapter reads it by
     * position.
     */
    private ArrayList<String> channels = new ArrayList<>();
    private GroupAdapter adapter;

    public static GroupsRecyclerViewFragment newInstance() {
        return new GroupsRecyclerViewFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (OnGroupListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.frag_groups, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GroupAdapter();
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while stopped are not
        // received; the refresh in onResume catches up on return.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        channels = ((ChuecaApplication) getActivity().getApplication()).getNetModule().getServer().getCurrentChannelNames();
        // A whole-list notify, since the new list may differ anywhere from the old one.
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewConversation(ConversationNewMessage event) {
        refresh();
        // A joined channel has arrived: the join splash can go.
        if (channels.contains(event.getName())) {
            listener.hideSplash();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveConversation(ConversationRemoveMessage event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(ServerStatusMessage event) {
        refresh();
    }

    class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            View remove;

            ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.frag_group_name);
                remove = v.findViewById(R.id.frag_group_remove);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_group_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Final, so the listeners set below keep this row's name until the holder is bound
            // again.
            final String name = channels.get(position);
            holder.name.setText(name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ConversationChannelFragment.class);
                    intent.putExtra("tabname", name);
                    startActivity(intent);
                }
            });
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only asks the host; the list changes later, when a remove event or a resume
                    // reads the Server again.
                    listener.OnRemoveGroup(name);
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }
}
