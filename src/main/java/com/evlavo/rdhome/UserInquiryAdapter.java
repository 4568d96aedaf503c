/*
 * Binds UserInquiry items to item_inquiry rows in a RecyclerView and opens the detail screen when
 * a row is tapped. The adapter owns one list, which updateData empties and refills before a full
 * refresh. onBindViewHolder reads from that list by position and sets every conditional view in
 * both branches, because holders are reused for other rows.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class UserInquiryAdapter extends RecyclerView.Adapter<UserInquiryAdapter.ViewHolder> {

    /**
     * Must stay mutable, since updateData clears and refills it in place.
     */
    private List<UserInquiry> inquiryList;

    public UserInquiryAdapter(List<UserInquiry> inquiryList) {
        this.inquiryList = inquiryList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_inquiry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserInquiry inquiry = inquiryList.get(position);

        // Inquiry ID label (e.g. "INQUIRY ID 1")
        holder.textInquiryId.setText("INQUIRY ID " + inquiry.getInquiryid());

        // Status with color coding
        String status = inquiry.getStatus() != null ? inquiry.getStatus() : "Pending";
        // A null status is shown as Pending and gets the amber color of the default branch; Closed
        // shares the Resolved color.
        holder.textInquiryStatus.setText(status);
        if ("Resolved".equalsIgnoreCase(status) || "Closed".equalsIgnoreCase(status)) {
            holder.textInquiryStatus.setTextColor(android.graphics.Color.parseColor("#16A34A")); // green
        } else if ("In Progress".equalsIgnoreCase(status)) {
            holder.textInquiryStatus.setTextColor(android.graphics.Color.parseColor("#0284C7")); // blue
        } else {
            holder.textInquiryStatus.setTextColor(android.graphics.Color.parseColor("#D97706")); // amber
        }

        // Message
        holder.textInquiryMessage.setText(inquiry.getMessage());

        // Product name
        if (inquiry.getProductId() != 0 && inquiry.getProductName() != null && !inquiry.getProductName().isEmpty()) {
            // Reached only when productId is nonzero and the name is non-empty; an inquiry with
            // productId 0 hides the line even when a name is present.
            holder.textProductName.setVisibility(View.VISIBLE);
            holder.textProductName.setText("Product: " + inquiry.getProductName());
        } else {
            // Hiding it explicitly matters because a reused holder may still show a previous row's
            // product.
            holder.textProductName.setVisibility(View.GONE);
        }

        // New message badge
        if (inquiry.hasUnread()) {
            holder.textNewMessage.setVisibility(View.VISIBLE);
        } else {
            holder.textNewMessage.setVisibility(View.GONE);
        }

        // The listener captures this row's inquiry, and the detail screen gets its data through
        // extras rather than another lookup. The status extra is the raw value, so it can be null
        // where the row showed Pending.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), UserInquiryInfoActivity.class);
            intent.putExtra("inquiry_id", inquiry.getInquiryid());
            intent.putExtra("inquiry_purpose", inquiry.getInquiryCategory());
            intent.putExtra("product_name", inquiry.getProductName());
            intent.putExtra("status", inquiry.getStatus());
            intent.putExtra("contact_name", inquiry.getContactName());
            intent.putExtra("contact_num", inquiry.getContactNum());
            intent.putExtra("message", inquiry.getMessage());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return inquiryList.size();
    }

    /**
     * newList must be a different list object from the adapter's own, because clear() runs before
     * addAll; notifyDataSetChanged then rebinds every visible row.
     */
    public void updateData(List<UserInquiry> newList) {
        inquiryList.clear();
        inquiryList.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's text views once per holder, so binding only has to set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textInquiryId, textInquiryStatus, textInquiryMessage, textProductName, textNewMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textInquiryId = itemView.findViewById(R.id.text_inquiry_id);
            textInquiryStatus = itemView.findViewById(R.id.text_inquiry_status);
            textInquiryMessage = itemView.findViewById(R.id.text_inquiry_message);
            textProductName = itemView.findViewById(R.id.text_product_name);
            textNewMessage = itemView.findViewById(R.id.text_new_message);
        }
    }
}
