/*
 * Lists visits in a RecyclerView, each row with the visitor's nick and a profile picture. The
 * adapter starts with an empty list, and setData swaps in the caller's list and redraws
 * everything. getData returns that same list object, so edits made through it reach the adapter
 * but need a notify call to show. Taps go to the listener set with setClickListener, identified by
 * the nick text shown in the row.
 */
package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.firebase.Visit;

import java.util.ArrayList;

public class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.ViewHolder> {

    private ArrayList<Visit> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    public VisitsAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = new ArrayList<>();
    }

    public ArrayList<Visit> getData() {
        return mData;
    }

    public void setData(ArrayList<Visit> mData) {
        // No copy is made, so later changes to the caller's list appear on the next bind.
        this.mData = mData;
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public VisitsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.visit_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(VisitsAdapter.ViewHolder holder, int position) {
        holder.myTextView.setText(mData.get(position).getNick());
        String imageProfile = mData.get(position).getImageProfile();
        // A null url shows the rounded card drawable. Any other value goes to Glide, which shows
        // the no-profile picture while loading and if loading fails.
        if(imageProfile != null){
            Glide.with(mContext).load(imageProfile).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.no_profile_picture).error(R.drawable.no_profile_picture).into(holder.imageProfile);
        }else{
            holder.imageProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.card_rounded_people));
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView imageProfile;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.info_text);
            imageProfile = itemView.findViewById(R.id.image);
            // The holder is its own click listener, registered once per inflated row instead of on
            // every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // A tap does nothing when no listener is set or the row shows no nick. The position
            // passed is not checked and may be RecyclerView.NO_POSITION.
            if (mClickListener != null && !TextUtils.isEmpty(myTextView.getText())) mClickListener.onItemClick(myTextView.getText().toString(), getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    Visit getItem(int id) {
        // Throws IndexOutOfBoundsException for an id outside the current list.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(String viewId, int position);
    }
}
