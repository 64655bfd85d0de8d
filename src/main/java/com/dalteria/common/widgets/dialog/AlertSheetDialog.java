package com.dalteria.common.widgets.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A confirmation: title, message and up to two buttons, each running its View.OnClickListener
 * and closing the dialog.
 */
public class AlertSheetDialog {
    private final Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AlertSheetDialog(Context context) {
        this.context = context;
    }

    public AlertSheetDialog builder() {
        builder = new AlertDialog.Builder(context);
        return this;
    }

    public AlertSheetDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertSheetDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public AlertSheetDialog setText(String text) {
        return setMsg(text);
    }

    public AlertSheetDialog setCancelable(boolean cancel) {
        builder.setCancelable(cancel);
        return this;
    }

    public AlertSheetDialog setPositiveButton(String text, final View.OnClickListener listener) {
        builder.setPositiveButton(text, (d, which) -> {
            if (listener != null) listener.onClick(dialog.getButton(which));
        });
        return this;
    }

    public AlertSheetDialog setNegativeButton(String text, final View.OnClickListener listener) {
        builder.setNegativeButton(text, (d, which) -> {
            if (listener != null) listener.onClick(dialog.getButton(which));
        });
        return this;
    }

    public void show() {
        dialog = builder.create();
        dialog.show();
    }
}
