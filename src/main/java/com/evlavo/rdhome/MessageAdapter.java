/*
 * Shows a chat thread from the given list and chooses a layout per row. A sender type equal to
 * "user" in any letter case gets item_message_user; every other value, null included, gets
 * item_message_admin. Both layouts bind the same two views: the message text and the creation date
 * as received.
 */
package com.evlavo.rdhome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Chat rows: the user's own messages (sender type "user") on one side, the shop's on the other.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private static final int TYPE_USER = 1;
    private static final int TYPE_ADMIN = 2;

    /**
     * Used by reference, so changes the owner makes show only after a notify call on this adapter.
     */
    private final List<Message> messages;

    public MessageAdapter(List<Message> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        return "user".equalsIgnoreCase(messages.get(position).getSenderType()) ? TYPE_USER : TYPE_ADMIN;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so views are recycled only among rows of the same
        // side.
        int layout = viewType == TYPE_USER ? R.layout.item_message_user : R.layout.item_message_admin;
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.textMessage.setText(message.getMessage());
        // The date text is shown exactly as received, with no formatting.
        holder.textDate.setText(message.getCreatedate());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView textMessage;
        TextView textDate;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            textMessage = itemView.findViewById(R.id.text_message);
            textDate = itemView.findViewById(R.id.text_date);
        }
    }
}
