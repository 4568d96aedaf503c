package com.evlavo.rdhome;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Works in exactly one of two modes. The constructor used decides which list is non-null, and the
 * other list stays null for the adapter's whole life.
 */
public class ColorSwatchAdapter extends RecyclerView.Adapter<ColorSwatchAdapter.SwatchViewHolder> {

    /** Legacy mode — colors stored as simple hex strings. */
    private final List<String> legacyColors;
    /** Variant mode — full ProductColor objects with stock status. */
    private final List<ProductColor> variantList;
    /**
     * -1 means no swatch is selected. Any other value is an adapter position.
     */
    private int selectedPosition = -1;

    /** Callback for legacy color-string mode. */
    private OnColorSelectedListener listener;
    /** Callback for variant mode. */
    private OnVariantSelectedListener variantListener;

    /** Simple selection callback — provides the hex color string. */
    public interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    /** Variant-aware selection callback — provides the full ProductColor. */
    public interface OnVariantSelectedListener {
        void onVariantSelected(ProductColor variant);
    }

    // ── Legacy constructor (String list) ──
    public ColorSwatchAdapter(List<String> colors, OnColorSelectedListener listener) {
        // A null list becomes an empty one, so the adapter shows zero items instead of failing.
        this.legacyColors = colors != null ? colors : new ArrayList<>();
        this.variantList = null;
        this.listener = listener;
    }

    // ── Variant constructor (ProductColor list); the boolean only distinguishes the overload ──
    public ColorSwatchAdapter(List<ProductColor> variants, OnVariantSelectedListener variantListener, boolean dummy) {
        // Same null-to-empty rule as the legacy constructor. legacyColors stays null, so every
        // branch below treats this as variant mode.
        this.variantList = variants != null ? variants : new ArrayList<>();
        this.legacyColors = null;
        this.variantListener = variantListener;
    }

    @NonNull
    @Override
    public SwatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color_swatch, parent, false);
        return new SwatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SwatchViewHolder holder, int position) {
        // Determine hex color and stock status from whichever mode is active
        String hexColor;
        boolean inStock = true;

        // The size checks guard positions past the end of the list. Such positions fall through to
        // the default hex below.
        if (variantList != null && position < variantList.size()) {
            ProductColor variant = variantList.get(position);
            hexColor = variant.getHexCode();
            inStock = variant.isInStock();
        } else if (legacyColors != null && position < legacyColors.size()) {
            hexColor = legacyColors.get(position);
        } else {
            hexColor = "#4A5568";
        }

        try {
            // Handle shorthand hex codes (e.g. "#18F" -> "#1188FF")
            if (hexColor != null) {
                if (!hexColor.startsWith("#")) hexColor = "#" + hexColor;
                // The length is checked after the '#' is added, so a bare "18F" is expanded too.
                if (hexColor.length() == 4) {
                    char r = hexColor.charAt(1);
                    char g = hexColor.charAt(2);
                    char b = hexColor.charAt(3);
                    hexColor = "#" + r + r + g + g + b + b;
                }
            }

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor(hexColor));
            // Add a subtle border so light colors are still visible
            circle.setStroke(2, Color.parseColor("#D1D5DB"));
            holder.colorCircle.setBackground(circle);
        } catch (IllegalArgumentException | NullPointerException e) {
            // Fallback if hex is invalid or null
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.GRAY);
            circle.setStroke(2, Color.parseColor("#D1D5DB"));
            holder.colorCircle.setBackground(circle);
        }

        // Gray out out-of-stock colors
        holder.colorCircle.setAlpha(inStock ? 1.0f : 0.35f);

        // Show selection ring
        holder.selectionRing.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because items may have moved since binding.
            // NO_POSITION means the holder is being removed, so the click is ignored.
            int adapterPos = holder.getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return;

            // Update selection
            int previousSelected = selectedPosition;
            selectedPosition = adapterPos;
            // Both the old and new positions are redrawn so only one ring is ever visible.
            if (previousSelected != -1) {
                notifyItemChanged(previousSelected);
            }
            notifyItemChanged(selectedPosition);

            // Fire callbacks
            if (variantList != null && variantListener != null && adapterPos < variantList.size()) {
                variantListener.onVariantSelected(variantList.get(adapterPos));
            } else if (legacyColors != null && listener != null && adapterPos < legacyColors.size()) {
                listener.onColorSelected(legacyColors.get(adapterPos));
            }
        });
    }

    @Override
    public int getItemCount() {
        if (variantList != null) return variantList.size();
        if (legacyColors != null) return legacyColors.size();
        return 0;
    }

    /** Returns the color string of the currently selected item (legacy compat). */
    public String getSelectedColor() {
        // In variant mode this returns getColor(), a different field from the hex code used to
        // draw the swatch.
        if (variantList != null && selectedPosition >= 0 && selectedPosition < variantList.size()) {
            return variantList.get(selectedPosition).getColor();
        }
        if (legacyColors != null && selectedPosition >= 0 && selectedPosition < legacyColors.size()) {
            return legacyColors.get(selectedPosition);
        }
        return null;
    }

    /** Returns the full ProductColor variant at the selected position, or null. */
    public ProductColor getSelectedVariant() {
        if (variantList != null && selectedPosition >= 0 && selectedPosition < variantList.size()) {
            return variantList.get(selectedPosition);
        }
        return null;
    }

    /** Programmatically selects a position and updates the ring. */
    public void setSelectedPosition(int position) {
        // Passing -1 clears the selection. The previous ring is redrawn in either case.
        int prev = selectedPosition;
        selectedPosition = position;
        if (prev != -1) notifyItemChanged(prev);
        if (selectedPosition != -1) notifyItemChanged(selectedPosition);
    }

    static class SwatchViewHolder extends RecyclerView.ViewHolder {
        View colorCircle;
        View selectionRing;

        SwatchViewHolder(@NonNull View itemView) {
            super(itemView);
            colorCircle = itemView.findViewById(R.id.color_circle);
            selectionRing = itemView.findViewById(R.id.selection_ring);
        }
    }
}
