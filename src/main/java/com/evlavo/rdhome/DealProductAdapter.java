/*
 * Binds a list of discounted products to card views: each card shows the name, a discount badge,
 * the discounted price and a struck-through original price, both as a range when min and max
 * differ, plus a Glide-loaded thumbnail. Tapping a card opens ProductDetailActivity with the
 * product and variant ids. setDealList swaps the whole list and redraws every card, and a null
 * list counts as zero items.
 */
package com.evlavo.rdhome;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class DealProductAdapter extends RecyclerView.Adapter<DealProductAdapter.DealViewHolder> {

    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never asked for a position.
     */
    private List<Product> dealList;

    public DealProductAdapter(List<Product> dealList) {
        this.dealList = dealList;
    }

    /**
     * Stores the caller's list reference; notifyDataSetChanged rebinds every visible card since no
     * per-item diff is computed.
     */
    public void setDealList(List<Product> dealList) {
        this.dealList = dealList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deal_card, parent, false);
        return new DealViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DealViewHolder holder, int position) {
        Product product = dealList.get(position);
        Context context = holder.itemView.getContext();

        // Name
        holder.tvName.setText(product.getName());

        // Badge — show discount label
        String badge = product.getDiscountLabel();
        // A null label falls back to "SALE"; an empty string is shown as is.
        holder.tvBadge.setText(badge != null ? badge : "SALE");

        // Discounted price — use price range if available
        String discMin = product.getDiscountedMinPrice();
        String discMax = product.getDiscountedMaxPrice();
        // Both ends must be present and differ to show a range, e.g. "100" and "150" give "₱100 -
        // ₱150"; equal or missing ends show the single discounted price. Prices are strings pasted
        // in unformatted.
        if (discMin != null && discMax != null && !discMin.equals(discMax)) {
            holder.tvPrice.setText("₱" + discMin + " - ₱" + discMax);
        } else {
            holder.tvPrice.setText("₱" + product.getDiscountedPrice());
        }

        // Original price (strikethrough) — use price range if available
        String origMin = product.getMinPrice();
        String origMax = product.getMaxPrice();
        if (origMin != null && origMax != null && !origMin.equals(origMax)) {
            holder.tvOriginalPrice.setText("₱" + origMin + " - ₱" + origMax);
        } else {
            holder.tvOriginalPrice.setText("₱" + product.getPrice());
        }
        // The strike flag is OR-ed onto the existing flags, keeping others and staying idempotent
        // across rebinds.
        holder.tvOriginalPrice.setPaintFlags(holder.tvOriginalPrice.getPaintFlags()
                | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

        // Image
        if (product.getThumbnail() != null && !product.getThumbnail().isEmpty()) {
            // The placeholder shows while loading and the close icon if the load fails; fitCenter
            // scales the whole image inside the view.
            Glide.with(context)
                    .load(product.getThumbnail())
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .fitCenter()
                    .into(holder.ivImage);
        } else {
            // The image is set explicitly, and a pending load cleared, so a recycled holder doesn't
            // keep the previous product's picture.
            Glide.with(context).clear(holder.ivImage);
            holder.ivImage.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        // Click → product detail
        holder.itemView.setOnClickListener(v -> {
            // The listener captures this bind's product and context; each rebind replaces it, so a
            // tap always opens the holder's current product.
            Intent intent = new Intent(context, ProductDetailActivity.class);
            intent.putExtra("productid", product.getProductid());
            intent.putExtra("variantid", product.getVariantid());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dealList != null ? dealList.size() : 0;
    }

    /**
     * View references are looked up once per holder and reused for every bind.
     */
    public static class DealViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvBadge, tvName, tvPrice, tvOriginalPrice;

        public DealViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.deal_image);
            tvBadge = itemView.findViewById(R.id.tv_deal_badge);
            tvName = itemView.findViewById(R.id.deal_name);
            tvPrice = itemView.findViewById(R.id.deal_price);
            tvOriginalPrice = itemView.findViewById(R.id.deal_original_price);
        }
    }
}
