/*
 * Binds a list of Announcement items to card rows showing title, content and an optional
 * Glide-loaded banner, and opens a details dialog when a row is tapped. The dialog shows a date
 * line built by formatPeriod and a tappable image that opens a larger image dialog. Its body
 * scroll area is capped at 58% of the screen height. Each dialog is created fresh per tap and
 * closed by its own buttons. The adapter keeps only the list reference, which setAnnouncementList
 * replaces as a whole.
 */
package com.evlavo.rdhome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.AnnouncementViewHolder> {

    /**
     * May be null, which getItemCount treats as an empty list.
     */
    private List<Announcement> announcementList;

    public AnnouncementAdapter(List<Announcement> announcementList) {
        this.announcementList = announcementList;
    }

    /**
     * Replaces the reference and rebinds every row; there is no per-item change tracking.
     */
    public void setAnnouncementList(List<Announcement> newList) {
        this.announcementList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AnnouncementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_announcement, parent, false);
        return new AnnouncementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnnouncementViewHolder holder, int position) {
        Announcement announcement = announcementList.get(position);
        Context context = holder.itemView.getContext();

        holder.tvTitle.setText(announcement.getTitle());
        holder.tvContent.setText(announcement.getContent());

        // Rows are recycled, so both branches set visibility; otherwise a reused row could keep
        // the previous item's banner. The banner and its overlay are always shown or hidden
        // together.
        if (announcement.getImageUrl() != null && !announcement.getImageUrl().isEmpty()) {
            holder.ivBanner.setVisibility(View.VISIBLE);
            holder.gradientOverlay.setVisibility(View.VISIBLE);

            Glide.with(context)
                    .load(announcement.getImageUrl())
                    .centerCrop()
                    .into(holder.ivBanner);
        } else {
            holder.ivBanner.setVisibility(View.GONE);
            holder.gradientOverlay.setVisibility(View.GONE);
        }

        // Reassigned on every bind so the listener captures the announcement currently in this
        // row.
        holder.itemView.setOnClickListener(v -> showAnnouncementDetails(context, announcement));
    }

    private void showAnnouncementDetails(Context context, Announcement announcement) {
        if (context == null || announcement == null) return;

        // Skipped when the host activity is finishing; a non-Activity context bypasses this check.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_announcement_details);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Width is the smaller of 92% of the screen and 480 dp. Example: a 1080 px screen at
            // density 2.625 gives 993 px against 1260 px, so 993 px is used.
            int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92);
            int fixedMaxWidth = (int) (480 * context.getResources().getDisplayMetrics().density);
            int dialogWidth = Math.min(screenWidth, fixedMaxWidth);

            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageButton btnCloseTop = dialog.findViewById(R.id.dialog_btn_close_top);
        Button btnCloseBottom = dialog.findViewById(R.id.dialog_btn_close_bottom);

        TextView tvTitle = dialog.findViewById(R.id.dialog_announcement_title);
        TextView tvContent = dialog.findViewById(R.id.dialog_announcement_content);
        TextView tvPeriod = dialog.findViewById(R.id.dialog_announcement_period);
        TextView tvDate = dialog.findViewById(R.id.dialog_announcement_date);

        View imageCard = dialog.findViewById(R.id.card_announcement_image);
        ImageView ivImage = dialog.findViewById(R.id.dialog_announcement_image);
        View scrollView = dialog.findViewById(R.id.scroll_announcement_body);

        // A null title becomes "Announcement" and null content becomes empty text.
        tvTitle.setText(announcement.getTitle() != null ? announcement.getTitle() : "Announcement");
        tvContent.setText(announcement.getContent() != null ? announcement.getContent() : "");

        String periodText = formatPeriod(
                announcement.getStartDate(),
                announcement.getEndDate(),
                announcement.getCreatedAt()
        );

        // The same text goes to both views; tvDate is optional in the layout, while tvPeriod is
        // assumed present. A null period hides both.
        if (periodText != null && !periodText.isEmpty()) {
            tvPeriod.setVisibility(View.VISIBLE);
            tvPeriod.setText(periodText);

            if (tvDate != null) {
                tvDate.setVisibility(View.VISIBLE);
                tvDate.setText(periodText);
            }
        } else {
            tvPeriod.setVisibility(View.GONE);

            if (tvDate != null) {
                tvDate.setVisibility(View.GONE);
            }
        }

        String imageUrl = announcement.getImageUrl();

        // Here a whitespace-only URL also counts as absent, and the image card is hidden.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            imageCard.setVisibility(View.VISIBLE);

            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.bg_card_dark)
                    .error(R.drawable.bg_card_dark)
                    .into(ivImage);

            imageCard.setOnClickListener(v ->
                    showEnlargedImageDialog(context, imageUrl, announcement.getTitle())
            );
        } else {
            imageCard.setVisibility(View.GONE);
        }

        // After the first layout, a body taller than 58% of the screen height is fixed to that
        // height, e.g. 1392 px on a 2400 px screen. The listener removes itself first, so the
        // relayout caused by setLayoutParams doesn't run it again.
        if (scrollView != null) {
            int maxScrollHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.58);

            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            if (scrollView.getHeight() > maxScrollHeight) {
                                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                                params.height = maxScrollHeight;
                                scrollView.setLayoutParams(params);
                            }
                        }
                    }
            );
        }

        if (btnCloseTop != null) {
            btnCloseTop.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnCloseBottom != null) {
            btnCloseBottom.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    private void showEnlargedImageDialog(Context context, String imageUrl, String title) {
        if (context == null || imageUrl == null || imageUrl.trim().isEmpty()) return;

        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enlarge_announcement_image);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Same sizing rule as the details dialog, with 95% of the screen width and a 520 dp
            // cap.
            int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.95);
            int fixedMaxWidth = (int) (520 * context.getResources().getDisplayMetrics().density);
            int finalWidth = Math.min(screenWidth, fixedMaxWidth);

            dialog.getWindow().setLayout(finalWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvDialogTitle = dialog.findViewById(R.id.tv_enlarge_image_title);
        ImageButton btnClose = dialog.findViewById(R.id.btn_close_enlarged_image);
        ImageView ivEnlargedImage = dialog.findViewById(R.id.iv_enlarged_announcement_image);

        if (tvDialogTitle != null && title != null) {
            tvDialogTitle.setText(title);
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        Glide.with(context)
                .load(imageUrl)
                .into(ivEnlargedImage);

        dialog.show();
    }

    /**
     * Only the first ten characters are parsed as yyyy-MM-dd, so timestamps with a time part still
     * work. Priority: start and end give "Active: …", start alone gives "Starts: …", and otherwise
     * createdAt gives "Posted: …". An end date without a start is ignored. A parse failure in any
     * step ends the method with null, even if createdAt is valid. Null or strings shorter than ten
     * characters also end in null.
     */
    private String formatPeriod(String startDate, String endDate, String createdAt) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        try {
            if (startDate != null && startDate.length() >= 10 && endDate != null && endDate.length() >= 10) {
                Date start = inputFormat.parse(startDate.substring(0, 10));
                Date end = inputFormat.parse(endDate.substring(0, 10));

                if (start != null && end != null) {
                    return "Active: " + outputFormat.format(start) + " – " + outputFormat.format(end);
                }
            } else if (startDate != null && startDate.length() >= 10) {
                Date start = inputFormat.parse(startDate.substring(0, 10));

                if (start != null) {
                    return "Starts: " + outputFormat.format(start);
                }
            }

            if (createdAt != null && createdAt.length() >= 10) {
                Date created = inputFormat.parse(createdAt.substring(0, 10));

                if (created != null) {
                    return "Posted: " + outputFormat.format(created);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return announcementList != null ? announcementList.size() : 0;
    }

    /**
     * Looks up the row's views once per inflated row so binding only sets their content.
     */
    public static class AnnouncementViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;
        View gradientOverlay;
        TextView tvTitle;
        TextView tvContent;

        public AnnouncementViewHolder(@NonNull View itemView) {
            super(itemView);

            ivBanner = itemView.findViewById(R.id.iv_announcement_banner);
            gradientOverlay = itemView.findViewById(R.id.view_gradient_overlay);
            tvTitle = itemView.findViewById(R.id.tv_announcement_title);
            tvContent = itemView.findViewById(R.id.tv_announcement_content);
        }
    }
}
