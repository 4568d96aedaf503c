/*
 * Binds each CartItem to an item_cart row: name, variant ("Default" when the color is null or
 * empty), unit price, quantity, subtotal and an image loaded with Glide. The adapter never changes
 * quantities itself. Button taps work out the requested value from the item's current quantity and
 * hand it to OnCartItemListener. Rows change only when the owner passes a list through setItems.
 */
package com.evlavo.rdhome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.List;

/**
 * One row per cart item (item_cart). Quantity and delete taps go to the listener, which asks the
 * server and reloads the list.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    public interface OnCartItemListener {
        void onQuantityChanged(CartItem item, int newQuantity);
        void onDelete(CartItem item);
    }

    /**
     * Not final, because setItems swaps the reference. The caller's list is used directly, not
     * copied.
     */
    private List<CartItem> items;
    private final OnCartItemListener listener;
    private final DecimalFormat df = new DecimalFormat("#,##0.00");

    public CartAdapter(List<CartItem> items, OnCartItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<CartItem> items) {
        this.items = items;
        // Redraws every row, since no per-row change is known.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        CartItem item = items.get(position);

        holder.tvName.setText(item.getProductName());
        holder.tvColor.setText("Variant: " + (item.getColor() != null && !item.getColor().isEmpty() ? item.getColor() : "Default"));
        holder.tvPrice.setText("Php " + df.format(item.getUnitPrice()));
        holder.tvQuantity.setText(String.valueOf(item.getQuantity()));
        holder.tvSubtotal.setText("Php " + df.format(item.getSubtotal()));

        // The home drawable shows while the image loads and again if loading fails.
        Glide.with(holder.itemView.getContext())
                .load(item.getImage())
                .centerCrop()
                .placeholder(R.drawable.home)
                .error(R.drawable.home)
                .into(holder.ivImage);

        // The quantity never drops below 1 here; the delete button removes the row.
        holder.btnMinus.setOnClickListener(v -> {
            if (item.getQuantity() > 1) listener.onQuantityChanged(item, item.getQuantity() - 1);
        });
        // No upper cap is applied here. The listener is asked for quantity + 1, so 3 becomes 4.
        holder.btnPlus.setOnClickListener(v -> listener.onQuantityChanged(item, item.getQuantity() + 1));
        // Delete goes straight to the listener, with no confirmation step.
        holder.btnDelete.setOnClickListener(v -> listener.onDelete(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per inflated view, so rebinding doesn't search the view tree
     * again.
     */
    static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvColor, tvPrice, tvQuantity, tvSubtotal;
        ImageButton btnMinus, btnPlus, btnDelete;

        CartViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_cart_item_image);
            tvName = itemView.findViewById(R.id.tv_cart_item_name);
            tvColor = itemView.findViewById(R.id.tv_cart_item_color);
            tvPrice = itemView.findViewById(R.id.tv_cart_item_price);
            tvQuantity = itemView.findViewById(R.id.tv_cart_item_quantity);
            tvSubtotal = itemView.findViewById(R.id.tv_cart_item_subtotal);
            btnMinus = itemView.findViewById(R.id.btn_qty_minus);
            btnPlus = itemView.findViewById(R.id.btn_qty_plus);
            btnDelete = itemView.findViewById(R.id.btn_cart_delete);
        }
    }
}
