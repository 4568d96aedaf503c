/*
 * Binds a list of image URLs to the carousel pages. onCreateViewHolder inflates
 * item_product_image, and the holder looks up its product_image view once. onBindViewHolder then
 * has Glide load the URL at that position into that view. The list is kept by reference, so a
 * caller that changes it must notify the adapter itself.
 */
package com.evlavo.rdhome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Pages of the product page's image carousel, one image URL each, loaded with Glide.
 */
public class ProductImageAdapter extends RecyclerView.Adapter<ProductImageAdapter.ImageViewHolder> {

    private final List<String> imageUrls;

    public ProductImageAdapter(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // R.drawable.home shows while the image loads and again if loading fails, so a page is
        // never left blank.
        Glide.with(holder.itemView.getContext())
                .load(imageUrls.get(position))
                .placeholder(R.drawable.home)
                .error(R.drawable.home)
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero pages, so RecyclerView asks for no binds and onBindViewHolder
        // never reads the list.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.product_image);
        }
    }
}
