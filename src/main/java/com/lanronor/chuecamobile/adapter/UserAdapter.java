/*
 * Shows user profiles in a RecyclerView, each row with a picture loaded by Glide with a cross-fade
 * and the user's nick. The adapter keeps the caller's list and reads it on every bind, so the
 * caller must notify it after changing that list. A tap on a row hands the tapped user's nick to
 * the listener.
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.firebase.User;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<User> users = new ArrayList<>();
    private UserAdapter.OnItemClickListener listener;

    public UserAdapter(Context context, List<User> dataArgs, UserAdapter.OnItemClickListener listener) {
        this.context = context;
        this.users = dataArgs;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_profile, parent, false);
        return new MyItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderParent, int position) {
        // A null or empty profile clears the image view, so a recycled row drops the last picture.
        String imagelive = users.get(position).getProfile();
        // Empty and null both count as no picture.
        if(imagelive!=null && !imagelive.equals("")){
            Glide.with(context).load(users.get(holderParent.getAdapterPosition()).getProfile()).transition(DrawableTransitionOptions.withCrossFade()).into(((MyItemHolder) holderParent).mImg);
        }else{
            Glide.with(context).clear(((MyItemHolder) holderParent).mImg);
        }
        ((MyItemHolder) holderParent).nick.setText(users.get(holderParent.getAdapterPosition()).getNick());
        holderParent.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is ignored while the row has no adapter position, for example during
                // removal, so the list is never read at index -1.
                if (holderParent.getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(users.get(holderParent.getAdapterPosition()).getNick());
            }
        });
    }

    @Override
    public int getItemCount() {

        return users.size();
    }

    /**
     * Caches the image and nick views so binding skips findViewById.
     */
    static public class MyItemHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        TextView nick;

        public MyItemHolder(View itemView) {
            super(itemView);

            mImg = itemView.findViewById(R.id.item_img);
            nick = itemView.findViewById(R.id.nick);
        }
    }

    /**
     * Receives the nick rather than the position, so the caller identifies the user by name.
     */
    public interface OnItemClickListener {
        void onItemClick(String nick);
    }
}
