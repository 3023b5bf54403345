/*
 * Shows a list of private chats in a RecyclerView. Position 0 is a header row, each chat from list
 * index 1 on gets one row, and a filler row follows the last chat. Rows map one to one onto list
 * indices, so list index 0 is never bound as a chat and every search loop starts at 1. Callers
 * change the shared list in place through addElement, updateBudget, publishImage and
 * removeElement, each of which notifies the RecyclerView. refreshUserConnected swaps the set that
 * drives the online indicator, and tapping a row reports its decoded username to the listener and
 * clears its unread badge.
 */
package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.ParallaxDetailActivity;
import com.lanronor.chuecamobile.model.firebase.MessagesInfo;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class PrivateMessageInfoAdapter extends RecyclerView.Adapter<PrivateMessageInfoAdapter.ViewHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;
    static final int TYPE_FILL = 2;
    Context ctx;
    SharedPreferences sharedPreferences;
    private OnSelectedPrivateChatListener onSelectedPrivateChatListener;
    private ArrayList<MessagesInfo> messagesInfos;
    /**
     * Holds the lowercased usernames of online users; refreshUserConnected replaces the whole set
     * rather than editing it.
     */
    private HashSet<String> userConnected = new HashSet<>();

    public PrivateMessageInfoAdapter(OnSelectedPrivateChatListener listener, Context context, ArrayList<MessagesInfo> messagesInfos) {
        // Within this adapter the "chueca" preferences are only written by removeElement, which
        // drops the entry keyed by a removed chat's username.
        sharedPreferences = context.getSharedPreferences("chueca", Context.MODE_PRIVATE);
        this.messagesInfos = messagesInfos;
        this.onSelectedPrivateChatListener = listener;
        this.ctx = context;

    }

    @Override
    public int getItemViewType(int position) {
        // The last position is mapped to the sentinel 500 before the switch, so it wins over
        // position 0. With an empty list getItemCount is 1 and the single row becomes the filler,
        // not the header. With three entries the count is 4, giving the header at 0, cells at 1
        // and 2 and the filler at 3.
        int viewType = (position == getItemCount() - 1) ? 500 : position;
        switch (viewType) {
            case TYPE_HEADER:
                return TYPE_HEADER;
            case 500:
                return TYPE_FILL;
            default:
                return TYPE_CELL;
        }
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_HEADER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card_big_privates, viewGroup, false);
                return new ViewHolder(view) {
                };
            case TYPE_CELL:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card_small_private, viewGroup, false);
                return new ViewHolder(view) {
                };
            case TYPE_FILL:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card_fill, viewGroup, false);
                return new ViewHolder(view) {
                };
        }
        // Only reached for a viewType other than the three constants, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // the first and the last rows carry no chat data
        if (position == 0 || position == getItemCount() - 1) {
            return;
        }
        // The tag carries the decoded username so the click handler can pass it on without reading
        // the list again.
        holder.view.setTag(Uri.decode(messagesInfos.get(position).getUsername()));
        final String url = messagesInfos.get(position).getUrl();
        if (url != null && !TextUtils.isEmpty(url)) {
            Glide.with(ctx).load(messagesInfos.get(position).getUrl()).into(holder.avatarView);
        } else {
            holder.avatarView.setImageResource(R.drawable.user1);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is NO_POSITION while the row is being removed or re-laid out. The
                // click is dropped then.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    view.setClickable(false);
                    onSelectedPrivateChatListener.OnSelectedChat((String) view.getTag());
                    holder.budget.setVisibility(View.GONE);
                    // Setting the stored count to "0" as well as hiding the badge keeps the badge
                    // hidden when this row is bound again.
                    messagesInfos.get(holder.getAdapterPosition()).setNumberMessage("0");
                    view.setClickable(true);
                }
            }
        });
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar opens the full-size image only when the row has a url; otherwise the
                // tap does nothing.
                if (url != null && !TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(ctx, ParallaxDetailActivity.class);
                    intent.putExtra("url", messagesInfos.get(position).getUrl());
                    ctx.startActivity(intent);
                }
            }
        });
        holder.name.setText(messagesInfos.get(position).getUsername());
        // The online set is matched against the lowercased username, so it must be filled with
        // lowercase names.
        if (userConnected.contains(messagesInfos.get(position).getUsername().toLowerCase())) {
            holder.animation.setVisibility(View.VISIBLE);
        } else {
            holder.animation.setVisibility(View.GONE);
        }
        String lastMessage = messagesInfos.get(position).getLastMessage();
        // The "firebase" check runs first, so a message holding both "firebase" and "maps" shows
        // the image text, because that replacement no longer contains "maps".
        if(lastMessage != null && lastMessage.contains("firebase")){
            lastMessage = "Te he enviado una imagen";
        }
        if(lastMessage != null && lastMessage.contains("maps")){
            lastMessage = "Mi Localización";
        }
        holder.lastMessage.setText(lastMessage);
        // A null or empty preview hides the view so the row does not keep a blank line.
        if (lastMessage==null || lastMessage.equals("")) {
            holder.lastMessage.setVisibility(View.GONE);
        } else {
            holder.lastMessage.setVisibility(View.VISIBLE);
        }
        // Both "0" and "-1" mean no unread messages; any other string is shown as the badge text.
        if (messagesInfos.get(position).getNumberMessage().equals("0") || messagesInfos.get(position).getNumberMessage().equals("-1")) {
            holder.budget.setVisibility(View.GONE);
        } else {
            holder.budget.setText(messagesInfos.get(position).getNumberMessage());
            holder.budget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the first chat with the same username, raising its unread count by one and keeping
     * its avatar url. For example, a stored count of "2" becomes "3", and the count string must
     * parse as an integer or parseInt throws. An unknown username is appended at the end of the
     * list, just before the filler row, followed by a full refresh.
     */
    public void addElement(MessagesInfo message) {
        for (int i = 1; i < messagesInfos.size(); i++) {

            if (messagesInfos.get(i).getUsername().equals(message.getUsername())) {
               int pos = Integer.parseInt(messagesInfos.get(i).getNumberMessage()) + 1 ;
               message.setNumberMessage(Integer.toString(pos));
               message.setUrl(messagesInfos.get(i).getUrl());
                messagesInfos.set(i, message);
                notifyItemChanged(i);
                return;
            }
        }
        messagesInfos.add(message);
        notifyDataSetChanged();
    }

    public void updateBudget(MessagesInfo message) {
        for (int i = 1; i < messagesInfos.size(); i++) {
            // The incoming username is URL-decoded before it is compared, and a match carries the
            // previous last message and avatar url over to the new entry.
            if (messagesInfos.get(i).getUsername().equals(Uri.decode(message.getUsername()))) {
                messagesInfos.get(i).setNumberMessage(Integer.toString(0));
                message.setLastMessage(messagesInfos.get(i).getLastMessage());
                message.setUrl(messagesInfos.get(i).getUrl());
                messagesInfos.set(i, message);
                notifyItemChanged(i);
                return;}
        }
        // With no match the message is appended like a new chat.
        messagesInfos.add(message);
        notifyDataSetChanged();
    }

    public void refreshUserConnected(HashSet<String> userConected) {
        this.userConnected = userConected;
        notifyDataSetChanged();
    }

    /**
     * Only updates an existing chat; a username not in the list is ignored.
     */
    public void publishImage(MessagesInfo message){
        for (int i = 1; i < messagesInfos.size(); i++) {
            if (messagesInfos.get(i).getUsername().equals(message.getUsername())) {
                messagesInfos.get(i).setUrl(message.getUrl());
                messagesInfos.set(i, message);
                notifyItemChanged(i);
                return;}
        }
    }

    public void removeElement(MessagesInfo message) {
        // The preference entry is removed before the search, so it goes even if no row matches.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(message.getUsername());
        editor.apply();
        // Only the first matching row is removed; the loop stops there.
        for (int i = 1; i < messagesInfos.size(); i++) {
            if (messagesInfos.get(i).getUsername().equals(message.getUsername())) {
                messagesInfos.remove(i);
                notifyDataSetChanged();
                notifyItemRangeChanged(i, messagesInfos.size());
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the filler row after the last chat.
        return (messagesInfos.size() + 1);
    }

    /**
     * Collects every non-null username, including the entry at index 0, which is never bound as a
     * chat row.
     */
    public HashSet<String> getAllUsers() {
        HashSet<String> strings = new HashSet<>();
        for (MessagesInfo messagesInfo : messagesInfos) {
            if(messagesInfo.getUsername()!=null){
                strings.add(messagesInfo.getUsername());
            }
        }
        return strings;
    }

    /**
     * Looks up all views once per holder; binding returns before touching them for header and
     * filler rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  {
        public View view;
        TextView budget;
        TextView lastMessage;
        public TextView name;
        CircleImageView avatarView;
        AVLoadingIndicatorView animation;
        public ViewHolder(View view) {
            super(view);
            this.view = view;

            avatarView = view.findViewById(R.id.dialogAvatar);
            name = view.findViewById(R.id.dialogName);
            budget = view.findViewById(R.id.dialogUnreadBubble);
            lastMessage = view.findViewById(R.id.dialogLastMessage);
            animation = view.findViewById(R.id.animation);
        }
    }

    /**
     * Implemented by the screen hosting the list; within this adapter only OnSelectedChat is
     * called.
     */
    public interface OnSelectedPrivateChatListener {
        void OnSelectedChat(String username);
        void OnRemoveChat(String username);
        void OnAddImage(MessagesInfo message);
    }
}
