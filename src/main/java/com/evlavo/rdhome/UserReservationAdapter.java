/*
 * Binds each UserReservation in the list to one item_reservation row. A row shows its status in a
 * colour band, a product line with quantity, colour and peso total, optional reserved and approved
 * dates, and a chat badge driven by the unread count. The adapter keeps its own list and refills
 * it through updateData, which triggers a full rebind. Tapping a row starts
 * ReservationDetailsActivity with the whole reservation attached as the "reservation" extra.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserReservationAdapter extends RecyclerView.Adapter<UserReservationAdapter.ViewHolder> {

    /**
     * Row source for getItemCount and onBindViewHolder; updateData empties and refills this same
     * list object rather than replacing it.
     */
    private List<UserReservation> reservationList;

    public UserReservationAdapter(List<UserReservation> reservationList) {
        this.reservationList = reservationList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is still
        // passed so the layout's own sizing params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reservation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserReservation item = reservationList.get(position);

        // Reservation ID
        holder.textReservationId.setText("RESERVATION ID " + item.getReservationid());

        // Status
        String status = item.getStatus() != null ? item.getStatus() : "Pending";
        // A null status is shown as Pending and, since it matches neither list below, is coloured
        // amber; every branch sets a colour because a recycled holder keeps the previous row's
        // colour.
        holder.textReservationStatus.setText(status);

        // Color coding (including Expired)
        if ("Approved".equalsIgnoreCase(status) || "Partially Approved".equalsIgnoreCase(status)) {
            holder.textReservationStatus.setTextColor(Color.parseColor("#16A34A")); // Green
        } else if ("Cancelled".equalsIgnoreCase(status) || "Denied".equalsIgnoreCase(status) || "Expired".equalsIgnoreCase(status)) {
            holder.textReservationStatus.setTextColor(Color.parseColor("#DC2626")); // Red
        } else {
            holder.textReservationStatus.setTextColor(Color.parseColor("#D97706")); // Amber for other statuses
        }

        // Product name + (quantity) + total amount
        String productName = item.getProductName() != null ? item.getProductName() : "Unknown Product";
        String colorName = item.getColor() != null ? item.getColor() : "N/A";
        // Quantity 0 or below counts as 1, which hides the prefix; e.g. quantity 3, product Chair,
        // colour Red and total 1234.5 give "(3 items) Chair (Red) • Php 1,234.50".
        int quantity = item.getQuantity() > 0 ? item.getQuantity() : 1;
        String qtyStr = (quantity > 1) ? "(" + quantity + " items) " : "";
        String amountStr = " • Php " + new DecimalFormat("#,##0.00").format(item.getTotalAmount());
        holder.textReservationProductName.setText(qtyStr + productName + " (" + colorName + ")" + amountStr);

        // Dates with labels
        StringBuilder dates = new StringBuilder();
        // Each date is appended only when present and non-empty, and the separator only when a
        // date already precedes it, so a single date gets no leading bullet.
        if (item.getDatetime() != null && !item.getDatetime().isEmpty()) {
            dates.append("Reserved: ").append(formatDate(item.getDatetime()));
        }
        if (item.getApprovedDatetime() != null && !item.getApprovedDatetime().isEmpty()) {
            if (dates.length() > 0) dates.append(" • ");
            dates.append("Approved: ").append(formatDate(item.getApprovedDatetime()));
        }
        // Visibility is set in both branches because a recycled row may still be hidden or shown
        // from its previous binding.
        if (dates.length() > 0) {
            holder.textReservationDates.setVisibility(View.VISIBLE);
            holder.textReservationDates.setText(dates.toString());
        } else {
            holder.textReservationDates.setVisibility(View.GONE);
        }

        // Message badge visibility - show unread count or "Chat Active" if has messages
        if (holder.layoutMessageBadge != null && holder.textMessageBadge != null) {
            int unreadCount = item.getUnreadCount();
            if (unreadCount > 0) {
                // Has unread messages - show badge with count
                holder.layoutMessageBadge.setVisibility(View.VISIBLE);
                holder.layoutMessageBadge.setBackgroundResource(R.drawable.bg_badge_unread);
                // Plural follows the count: 1 gives "1 New Message", 2 gives "2 New Messages".
                String text = "💬 " + unreadCount + " New Message" + (unreadCount > 1 ? "s" : "");
                holder.textMessageBadge.setText(text);
                holder.textMessageBadge.setTextColor(Color.WHITE);
            } else if (item.hasMessages()) {
                // Has messages but all read - show "Chat Active" in gray
                holder.layoutMessageBadge.setVisibility(View.VISIBLE);
                holder.layoutMessageBadge.setBackgroundResource(R.drawable.bg_badge_chat);
                holder.textMessageBadge.setText("💬 Chat Active");
                holder.textMessageBadge.setTextColor(Color.parseColor("#94A3B8"));
            } else {
                holder.layoutMessageBadge.setVisibility(View.GONE);
            }
        }

        // Click to open details
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the item bound at this position; the putExtra overloads require
            // UserReservation to be Parcelable or Serializable.
            Intent intent = new Intent(v.getContext(), ReservationDetailsActivity.class);
            intent.putExtra("reservation", item);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return reservationList.size();
    }

    /**
     * Copies newList into the held list and rebinds every row; notifyDataSetChanged runs no
     * per-item animations.
     */
    public void updateData(List<UserReservation> newList) {
        reservationList.clear();
        reservationList.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "MMM dd, yyyy" in the device locale. Blank
     * input yields an empty string, and any string whose start does not fit the input pattern is
     * returned unchanged.
     */
    private String formatDate(String rawDate) {
        if (rawDate == null || rawDate.trim().isEmpty()) return "";
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = input.parse(rawDate);
            SimpleDateFormat output = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            return output.format(date);
        } catch (Exception e) {
            return rawDate;
        }
    }

    /**
     * Looks up the six row views once at creation, so binding a recycled row does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textReservationId, textReservationStatus, textReservationProductName, textReservationDates;
        View layoutMessageBadge;
        TextView textMessageBadge;

        ViewHolder(View itemView) {
            super(itemView);
            textReservationId = itemView.findViewById(R.id.text_reservation_id);
            textReservationStatus = itemView.findViewById(R.id.text_reservation_status);
            textReservationProductName = itemView.findViewById(R.id.text_reservation_product_name);
            textReservationDates = itemView.findViewById(R.id.text_reservation_dates);
            layoutMessageBadge = itemView.findViewById(R.id.layout_message_badge);
            textMessageBadge = itemView.findViewById(R.id.text_message_badge);
        }
    }
}
