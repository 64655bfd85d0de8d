package com.dalteria.common.widgets.filechooser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/**
 * A check box whose selected state is its checked state, and whose listener gets the view.
 */
public class TouchCheckBox extends CheckBox {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(View v, boolean isChecked);
    }

    public TouchCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener((button, isChecked) -> listener.onCheckedChanged(button, isChecked));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setChecked(selected);
    }
}
