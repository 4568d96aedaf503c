/*
 * Shows a list of Category objects as chips, using the item_category_chip layout with each chip's
 * text set to the category name. A tapped chip hands its Category to the listener given in the
 * constructor. setCategoryList swaps the whole list and redraws every row.
 */
package com.evlavo.rdhome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryChipAdapter extends RecyclerView.Adapter<CategoryChipAdapter.ChipViewHolder> {

    /**
     * Kept as the given reference; a null list makes getItemCount return 0, so nothing is bound.
     */
    private java.util.List<Category> categoryList;
    private OnCategoryClickListener listener;

    public interface OnCategoryClickListener {
        void onCategoryClick(Category category);
    }

    public CategoryChipAdapter(java.util.List<Category> categoryList, OnCategoryClickListener listener) {
        this.categoryList = categoryList;
        this.listener = listener;
    }

    public void setCategoryList(java.util.List<Category> categoryList) {
        this.categoryList = categoryList;
        // The whole list is redrawn because any item may have changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_chip, parent, false);
        return new ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        Category category = categoryList.get(position);
        holder.tvName.setText(category.getCategory());

        // The listener is checked at click time, so a null listener makes chips ignore taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCategoryClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryList != null ? categoryList.size() : 0;
    }

    public static class ChipViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        public ChipViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
