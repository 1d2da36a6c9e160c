/*
 * Shows one poster bitmap in a full-width dialog. The dialog owns the bitmap it is given and
 * recycles it on dismiss; PosterHandle.setBitmap swaps in a newer poster and recycles the old one.
 */
package com.au79.monitor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 海报弹窗：看大图，点图关闭。 */
public abstract class PosterDialogs {

    /**
     * The handle is returned to the caller so that a later render can replace the image. Its
     * bitmap field always names the bitmap the dismiss listener will recycle.
     */
    public static final class PosterHandle {
        public final Dialog dialog;
        public final ImageView image;
        /**
         * This is mutable because setBitmap swaps it. The dismiss listener reads the field, not
         * the bitmap first passed in.
         */
        public Bitmap bitmap;

        PosterHandle(Dialog dialog, ImageView image, Bitmap bitmap) {
            this.dialog = dialog;
            this.image = image;
            this.bitmap = bitmap;
        }

        /** 换成新渲染的海报；弹窗已关时直接回收新图。 */
        public void setBitmap(Bitmap fresh) {
            if (fresh == null) return;
            // Once the dialog is closed, its dismiss listener will not run again, so the fresh
            // bitmap is freed here or nobody would free it.
            if (!dialog.isShowing()) {
                fresh.recycle();
                return;
            }
            // The field and the ImageView are switched to the new bitmap before the old one is
            // recycled, so the view never holds a recycled bitmap.
            Bitmap old = bitmap;
            bitmap = fresh;
            image.setImageBitmap(fresh);
            if (old != null && !old.isRecycled()) old.recycle();
        }
    }

    /** 弹出海报；caption 为 null 时只显示日期。失败返回 null，位图仍归调用方。 */
    public static PosterHandle showPoster(Activity activity, Bitmap bitmap, String day, String caption) {
        if (activity == null || activity.isFinishing() || bitmap == null) return null;
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Twelve density-independent pixels are converted to pixels, e.g. density 3.0 gives 36 px
        // for padding and the title gap.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(activity);
        title.setText("昨日数据海报" + (day == null ? "" : " · " + day) + (caption == null ? "" : "\n" + caption));
        title.setTextColor(Color.WHITE);
        title.setTextSize(14f);
        title.setPadding(0, 0, 0, pad);
        root.addView(title);
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. With adjustViewBounds, the image fills the
        // width and its height follows the bitmap's aspect ratio.
        image.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        root.addView(image);
        TextView hint = new TextView(activity);
        hint.setText("点图片关闭");
        hint.setTextColor(Color.GRAY);
        hint.setTextSize(11f);
        root.addView(hint);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        final PosterHandle handle = new PosterHandle(dialog, image, bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // The dialog owns the bitmap once shown, so it is freed here.
                handle.image.setImageDrawable(null);
                if (handle.bitmap != null && !handle.bitmap.isRecycled()) handle.bitmap.recycle();
            }
        });
        dialog.setContentView(scroll);
        // The window is widened to full width after the content is set; a dialog without a window
        // keeps its default size.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -2);
        dialog.show();
        return handle;
    }
}
