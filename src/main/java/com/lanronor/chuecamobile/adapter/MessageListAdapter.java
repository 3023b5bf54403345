package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;

import java.util.ArrayList;

/**
 * Rows of one channel page. It starts with the conversation's history and then gets the buffered
 * messages one by one through addMessage.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private ArrayList<Message> messages = new ArrayList<>();
    private LayoutInflater mInflater;

    public MessageListAdapter(Conversation conversation, Context context) {
        this.mInflater = LayoutInflater.from(context);
        // The history is shown now, so the buffer holding the same messages is dropped in the same
        // lock; otherwise they would be added a second time when the buffer is polled.
        synchronized (conversation) {
            messages.addAll(conversation.history);
            conversation.clearBuffer();
        }
    }

    public void addMessage(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.conv_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(message.getIcon() != -1 ? message.getIcon() : 0, 0, 0, 0);
        if (message.hasSender()) {
            // The sender keeps the same colour everywhere: it is picked by the hash of the nick.
            String sender = message.getSender();
            int color = Message.colors[(sender.toLowerCase().hashCode() & 0x7fffffff) % Message.colors.length];
            SpannableString line = new SpannableString(sender + ": " + message.getText());
            line.setSpan(new ForegroundColorSpan(color), 0, sender.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setTextColor(holder.defaultColor);
            holder.text.setText(line);
        } else {
            holder.text.setTextColor(message.getColor() != -1 ? message.getColor() : holder.defaultColor);
            holder.text.setText(message.getText());
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        int defaultColor;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.conv_message_text);
            defaultColor = text.getCurrentTextColor();
        }
    }
}
