package com.dalteria.common.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a text and, when asked, an image that the caller fills (a QR code).
 */
public class SuperDialog extends Dialog {
    public interface onDialogImageListener {
        void onInitImageView(ImageView imageView);
    }

    private final TextView title;
    private final TextView content;
    private final ImageView image;
    private onDialogImageListener imageListener;

    public SuperDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        content = new TextView(context);
        content.setTextColor(Color.DKGRAY);
        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setVisibility(ImageView.GONE);
        root.addView(title);
        root.addView(image);
        root.addView(content);
        setContentView(root);
    }

    public SuperDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public SuperDialog setContent(String text) {
        content.setText(text);
        return this;
    }

    public SuperDialog setShowImage() {
        image.setVisibility(ImageView.VISIBLE);
        return this;
    }

    public SuperDialog setImageListener(onDialogImageListener listener) {
        this.imageListener = listener;
        return this;
    }

    @Override
    public void show() {
        if (imageListener != null && image.getVisibility() == ImageView.VISIBLE) {
            imageListener.onInitImageView(image);
        }
        super.show();
    }
}
