/*
 * RecyclerView adapter that renders Product entries as cards, using one of two layouts chosen at
 * construction. onBindViewHolder builds the price text from Product's fallback getters, shows a
 * discount badge with a struck-through original price for discounted items, shows an AR badge when
 * has3DModel is true, and loads the thumbnail with Glide. Tapping a card opens
 * ProductDetailActivity with the product and variant ids. setProductList swaps the whole list and
 * redraws every row.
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

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder dereference it, so it must
     * not be null.
     */
    private List<Product> productList;
    /**
     * Fixed for the adapter's lifetime; both layouts must expose the same view ids that
     * ProductViewHolder looks up.
     */
    private boolean isHorizontal; // To choose which layout to use

    // Setter method to update data and refresh the view
    public void setProductList(List<Product> productList) {
        this.productList = productList;
        // notifyDataSetChanged rebinds every visible row, since no per-item change information is
        // kept.
        notifyDataSetChanged();
    }

    public ProductAdapter(List<Product> productList) {
        this.productList = productList;
        this.isHorizontal = false; // Default to the vertical grid
    }

    public ProductAdapter(List<Product> productList, boolean isHorizontal) {
        this.productList = productList;
        this.isHorizontal = isHorizontal;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Choose layout based on the flag
        int layout = isHorizontal ? R.layout.item_horizontal_product_card : R.layout.item_product;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Product product = productList.get(position);
        Context context = holder.itemView.getContext();

        // The name is passed through a formatted string resource rather than set directly.
        holder.nameTextView.setText(context.getString(R.string.product_name_label, product.getName()));
        
        // Handle discount display
        if (product.isDiscounted()) {
            // Show discount badge
            holder.discountBadge.setVisibility(View.VISIBLE);
            // A null label falls back to "SALE".
            holder.discountBadge.setText(product.getDiscountLabel() != null ? 
                product.getDiscountLabel() : "SALE");
            
            // Show discounted price(s) - format like regular price display
            String discountedMin = product.getDiscountedMinPrice();
            String discountedMax = product.getDiscountedMaxPrice();
            // getDiscountedMinPrice falls back from the discounted minimum to the regular minimum
            // and then to price, and the max getter mirrors it; a range is shown only when the two
            // strings differ, for example "1,200" and "1,500" give "₱1,200 - ₱1,500".
            if (discountedMin != null && discountedMax != null && !discountedMin.equals(discountedMax)) {
                holder.priceTextView.setText("₱" + discountedMin + " - ₱" + discountedMax);
            } else {
                // getDiscountedPrice falls back to the regular price when no discounted price is
                // set.
                holder.priceTextView.setText("₱" + product.getDiscountedPrice());
            }
            // Both branches set the text color explicitly because view holders are reused, and a
            // row bound earlier may carry the other branch's color.
            holder.priceTextView.setTextColor(context.getResources().getColor(R.color.red_accent));
            
            // Show original price with strikethrough - format like regular price display
            holder.originalPriceTextView.setVisibility(View.VISIBLE);
            String minPrice = product.getMinPrice();
            String maxPrice = product.getMaxPrice();
            if (minPrice != null && maxPrice != null && !minPrice.equals(maxPrice)) {
                holder.originalPriceTextView.setText("₱" + minPrice + " - ₱" + maxPrice);
            } else {
                holder.originalPriceTextView.setText("₱" + product.getPrice());
            }
            // The strike-through flag is only ever added; the non-discount branch hides this view
            // instead of clearing the flag.
            holder.originalPriceTextView.setPaintFlags(
                holder.originalPriceTextView.getPaintFlags() | 
                android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // No discount - hide badge and original price
            holder.discountBadge.setVisibility(View.GONE);
            // Hiding both views here keeps a reused row from showing a badge or struck price left
            // over from a discounted product.
            holder.originalPriceTextView.setVisibility(View.GONE);
            // Set price text color to secondary text color instead of accent color
            holder.priceTextView.setTextColor(context.getResources().getColor(R.color.text_secondary));
            
            // Regular price - show price range if min and max differ
            String minPrice = product.getMinPrice();
            String maxPrice = product.getMaxPrice();
            // The comparison is on raw strings, so "100" and "100.00" count as different and would
            // show as a range.
            if (minPrice != null && maxPrice != null && !minPrice.equals(maxPrice)) {
                // Show price range for variant products
                holder.priceTextView.setText("₱" + minPrice + " - ₱" + maxPrice);
            } else {
                // Single price for non-variant products
                holder.priceTextView.setText(context.getString(R.string.product_price_label, product.getPrice()));
            }
        }

        // has3DModel is true when the product or any of its variants has a non-blank model path.
        if (product.has3DModel()) {
            holder.arBadge.setVisibility(View.VISIBLE);
        } else {
            holder.arBadge.setVisibility(View.GONE);
        }

        // While loading, the gallery icon is shown, and the close icon appears if the load fails.
        if (product.getThumbnail() != null && !product.getThumbnail().isEmpty()) {
            Glide.with(context)
                    .load(product.getThumbnail())
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .fitCenter()
                    .into(holder.imageView);
        } else {
            // Clearing cancels any pending load from the row's previous binding so a late image
            // cannot overwrite the fallback icon.
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        // The listener captures this binding's product, and every rebind replaces it, so a reused
        // row opens the product it currently shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProductDetailActivity.class);
            intent.putExtra("productid", product.getProductid());
            intent.putExtra("variantid", product.getVariantid());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Fails if the list was set to null.
        return productList.size();
    }

    /**
     * Holds the card's views; any id missing from a layout leaves that field null.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameTextView, priceTextView, originalPriceTextView, discountBadge, arBadge;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            // These IDs work for both the vertical and horizontal layouts
            imageView = itemView.findViewById(R.id.product_image);
            nameTextView = itemView.findViewById(R.id.product_name);
            priceTextView = itemView.findViewById(R.id.product_price);
            originalPriceTextView = itemView.findViewById(R.id.product_original_price);
            discountBadge = itemView.findViewById(R.id.tv_discount_badge);
            arBadge = itemView.findViewById(R.id.tv_ar_badge);
        }
    }
}
