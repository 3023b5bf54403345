/*
 * Keeps the users of a channel's people grid together with two side tables keyed by lowercased
 * nick: the last text of each sender and the set of nicks with unread private messages. History,
 * new messages, joins and unread marks update these and notify the grid, while addMessageToUser
 * and putUnReadMessageOnTop reorder the list so that a speaker or the unread users come first.
 * Taps report the nick shown in the cell and its position to the registered listener.
 */
package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.firebase.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The people grid of a channel page: one cell per user with the avatar, the nick, the last thing
 * the user said and a mark for unread private messages. Nicks are matched ignoring case.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> {

    /**
     * setData keeps the caller's list itself, so the in-place changes made by addMessageToUser and
     * addUserJoin also show up in that list, while putUnReadMessageOnTop swaps in a new list.
     */
    private List<User> mData = new ArrayList<>();
    // Keyed by lowercased nick.
    private HashMap<String, String> lastMessages = new HashMap<>();
    /**
     * Holds lowercased nicks; addUnread, removeUnread and isUnread all lowercase before touching
     * it, so marks match whatever case the nick arrives in.
     */
    private HashSet<String> unread = new HashSet<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    public PeopleAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The order is kept as given; unread users move up only when putUnReadMessageOnTop runs.
     */
    public void setData(List<User> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Oldest first, so each sender ends with its newest line.
     */
    public void addHistoric(LinkedList<Message> history) {
        for (Message message : history) {
            if (message.hasSender())
                lastMessages.put(message.getSender().toLowerCase(), message.getText());
        }
        // The reorder does not notify by itself; the notify on the next line redraws both the new
        // order and the texts.
        putUnReadMessageOnTop();
        notifyDataSetChanged();
    }

    /**
     * Users with an unread mark go first, each group keeping its order.
     */
    public void putUnReadMessageOnTop() {
        // Two passes over the same list, first the unread users, then the rest: for example [a, B,
        // c, D] with B and D unread becomes [B, D, a, c].
        ArrayList<User> sorted = new ArrayList<>();
        for (User user : mData)
            if (isUnread(user))
                sorted.add(user);
        for (User user : mData)
            if (!isUnread(user))
                sorted.add(user);
        mData = sorted;
    }

    public void addUnread(String nick) {
        // Notifies the grid but does not reorder it, so the user moves up only on a later
        // putUnReadMessageOnTop or message.
        unread.add(nick.toLowerCase());
        notifyDataSetChanged();
    }

    public void removeUnread(String nick) {
        unread.remove(nick.toLowerCase());
        notifyDataSetChanged();
    }

    /**
     * The sender moves to the first cell with this text. An unknown sender is added, as the given
     * user when there is one.
     */
    public void addMessageToUser(String sender, String text, User user) {
        int index = indexOf(sender);
        // Example: with [ann, bob], a message from "BOB" removes bob at index 1 and puts him back
        // at 0, giving [bob, ann]; with no match, the given user or a new User built from the
        // sender name goes in at 0.
        User target = index != -1 ? mData.remove(index) : (user != null ? user : new User(false, sender, "", ""));
        mData.add(0, target);
        // Stored under the lowercased sender so onBindViewHolder finds it whatever case the User's
        // nick uses.
        lastMessages.put(sender.toLowerCase(), text);
        notifyDataSetChanged();
    }

    public void addUserJoin(User user) {
        // A repeated join, compared ignoring case, is ignored, and a new user goes at the end.
        if (indexOf(user.getNick()) == -1) {
            mData.add(user);
            notifyItemInserted(mData.size() - 1);
        }
    }

    /**
     * Linear scan returning the first nick equal ignoring case, or -1.
     */
    private int indexOf(String nick) {
        for (int i = 0; i < mData.size(); i++)
            if (nick.equalsIgnoreCase(mData.get(i).getNick()))
                return i;
        return -1;
    }

    private boolean isUnread(User user) {
        return unread.contains(user.getNick().toLowerCase());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.conv_people_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = mData.get(position);
        holder.nick.setText(user.getNick());
        // Null for a user who has not spoken yet, which leaves the text empty.
        holder.lastMessage.setText(lastMessages.get(user.getNick().toLowerCase()));
        holder.unread.setVisibility(isUnread(user) ? View.VISIBLE : View.GONE);
        // No picture (null or empty) shows the error drawable.
        Glide.with(mContext).load(user.getProfile())
                .placeholder(R.drawable.no_profile_picture).error(R.drawable.no_profile_picture).into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatar;
        TextView nick;
        TextView lastMessage;
        View unread;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.conv_people_avatar);
            nick = itemView.findViewById(R.id.conv_people_nick);
            lastMessage = itemView.findViewById(R.id.conv_people_last);
            unread = itemView.findViewById(R.id.conv_people_unread);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The nick is read back from the bound text view, so the listener gets the name as
            // displayed; setClickListener has to run before any cell is tapped.
            mClickListener.onItemClick(nick.getText().toString(), getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(String userName, int position);
    }
}
