/*
 * Renders a ListView of servers, each row showing only the server's host. getView reuses a
 * recycled row and its cached holder when given one, so findViewById runs once per inflated row.
 * The adapter keeps the list passed to the constructor, and add appends to it directly and then
 * refreshes the view.
 */
package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.ServerInList;

import java.util.ArrayList;

public class ServerAdapter extends ArrayAdapter<ServerInList> {
    ArrayList<ServerInList> servers;
    Context context;
    private ServerAdapter.OnItemClickListener listener;

    public ServerAdapter(Context context, ArrayList<ServerInList> servers, ServerAdapter.OnItemClickListener listener) {
        super(context, R.layout.item_server_list, servers);
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means no row can be reused, so a new one is inflated and its holder
        // stored as the tag for later reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_server_list, parent, false);
            viewHolder.serverName = convertView.findViewById(R.id.channelname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.serverName.setText(servers.get(position).getHost());
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void add(ServerInList object) {
        servers.add(object);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static class ViewHolder {
        TextView serverName;
    }
}
