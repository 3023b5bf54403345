/*
 * Renders a private chat as rows read by position from the conversation's history list, choosing
 * one of two layouts by whether the sender matches the stored own nick. Each bind resets the row's
 * colour, icon and click listener, then shows a text that looks like an image link as a picture
 * loaded through Glide, a map link as a tappable label, or anything else as plain text.
 */
package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.ParallaxDetailActivity;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;

/**
 * Rows of a private chat. It reads the conversation's history directly, so notifyDataSetChanged
 * is all it needs after a message is added there. Image links show the picture and map links a
 * label; both open on tap.
 */
public class MessagePrivateListAdapter extends RecyclerView.Adapter<MessagePrivateListAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType, which onCreateViewHolder turns into the own-message
     * or other-message row layout.
     */
    private static final int TYPE_OWN = 0;
    private static final int TYPE_OTHER = 1;

    private Conversation conversation;
    private Context mContext;
    private LayoutInflater mInflater;
    private String ownNick;

    public MessagePrivateListAdapter(Conversation conversation, Context context) {
        this.conversation = conversation;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // Read once at construction, so every row is compared against the nick stored at that
        // moment.
        this.ownNick = context.getSharedPreferences("chueca", Context.MODE_PRIVATE).getString("nick", "");
    }

    @Override
    public int getItemViewType(int position) {
        Message message = conversation.history.get(position);
        // A message without a sender always gets the other-side layout, and the nick match ignores
        // case.
        return message.hasSender() && message.getSender().equalsIgnoreCase(ownNick) ? TYPE_OWN : TYPE_OTHER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(viewType == TYPE_OWN ? R.layout.conv_private_own_item : R.layout.conv_private_other_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = conversation.history.get(position);
        String text = message.getText();
        String lower = text.toLowerCase();
        holder.text.setTextColor(message.getColor() != -1 ? message.getColor() : holder.defaultColor);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(message.getIcon() != -1 ? message.getIcon() : 0, 0, 0, 0);
        // Rows are recycled, so the listener left by an earlier image or map row is cleared before
        // this message decides whether it needs one.
        holder.itemView.setOnClickListener(null);

        // The test works on the lowercased text, so "photo.JPG" matches through ".jpg", while
        // "photo.jpeg" matches only if it also contains "firebasestorage" or starts with "file:".
        if (lower.contains("firebasestorage") || lower.startsWith("file:") || lower.endsWith(".jpg") || lower.endsWith(".png")) {
            // Sent links lose their scheme, or for storage links the "//" after it (see
            // ConversationPrivateFragment.sendMessage), so it is put back for loading.
            final String url = text.contains("://") ? text : "https://" + text.replaceFirst("^https?:", "");
            // Image rows hide the text view and return early, so the text-only steps below never
            // run for them.
            holder.text.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // Placeholder and error both use the default avatar drawable, so a slow or failed load
            // still fills the view.
            Glide.with(mContext).load(url).placeholder(R.drawable.no_profile_picture).error(R.drawable.no_profile_picture).into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap hands the rebuilt url to the detail screen under the "url" extra.
                    Intent intent = new Intent(mContext, ParallaxDetailActivity.class);
                    intent.putExtra("url", url);
                    mContext.startActivity(intent);
                }
            });
            return;
        }

        // Cancels any load still pending from when this recycled holder showed an image, so a late
        // picture cannot reappear over a text row.
        Glide.with(mContext).clear(holder.image);
        holder.image.setVisibility(View.GONE);
        holder.text.setVisibility(View.VISIBLE);
        // Checked only after the image test, so a text matching both tests is shown as an image.
        if (lower.contains("maps.google")) {
            // The link built by sendLocation, e.g. "maps.google.com/?q=40.4,-3.7&zoom=15...".
            final Uri uri = Uri.parse(text.contains("://") ? text : "http://" + text);
            // The label replaces the link text, and the link itself survives only in the uri used
            // by the tap.
            holder.text.setText("Mi Localización");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW lets the system pick an app that can open the map link.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
        } else {
            holder.text.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return conversation.history.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
        int defaultColor;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.conv_message_text);
            image = itemView.findViewById(R.id.conv_message_image);
            // Taken from the layout before any bind changes it, so a message whose colour is -1
            // goes back to this colour on a recycled row.
            defaultColor = text.getCurrentTextColor();
        }
    }
}
