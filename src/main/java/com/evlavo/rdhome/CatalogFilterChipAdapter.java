/*
 * Renders the catalog's filter chips and tracks one selection by id, not by position: a chip is
 * highlighted when its item's id equals selectedId. A tap first moves the selection and redraws
 * all chips, then reports the item to the optional listener. setSelectedId lets the owner change
 * the highlight without any callback.
 */
package com.evlavo.rdhome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The catalog's filter chips. The chip whose id is selected is highlighted; a tap selects it and
 * passes its item to the listener.
 */
public class CatalogFilterChipAdapter extends RecyclerView.Adapter<CatalogFilterChipAdapter.ChipViewHolder> {

    public interface OnFilterClickListener {
        void onFilterClick(CatalogFilterItem item);
    }

    private List<CatalogFilterItem> items;
    private final OnFilterClickListener listener;
    /**
     * -1 is the "All" chip's id, so All is highlighted until another chip is chosen.
     */
    private int selectedId = -1;

    public CatalogFilterChipAdapter(List<CatalogFilterItem> items, OnFilterClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<CatalogFilterItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        // Refreshes the whole list, so both the previously selected chip and the new one redraw.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_catalog_filter_chip, parent, false);
        return new ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        CatalogFilterItem item = items.get(position);
        boolean selected = item.getId() == selectedId;
        holder.tvChip.setText(item.getName());
        holder.tvChip.setBackgroundResource(selected ? R.drawable.bg_filter_chip_selected : R.drawable.bg_filter_chip_unselected);
        holder.tvChip.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.white : R.color.text_primary));
        holder.itemView.setOnClickListener(v -> {
            // The selection is updated before the listener runs, so the new highlight is already
            // in place when the listener sees the item.
            setSelectedId(item.getId());
            if (listener != null) listener.onFilterClick(item);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public static class ChipViewHolder extends RecyclerView.ViewHolder {
        TextView tvChip;

        public ChipViewHolder(@NonNull View itemView) {
            super(itemView);
            tvChip = itemView.findViewById(R.id.tv_filter_chip);
        }
    }
}
