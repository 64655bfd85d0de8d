/*
 * Edit text that rebuilds its whole text through SmileUtils.getSmiledText after the platform has
 * carried out a paste, so pasted emoji codes show as images.
 */
package com.dalteria.common.widgets.text;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalteria.myblechat.utils.SmileUtils;

/**
 * The chat's input: pasted text keeps its emoji codes as images.
 */
public class PasteEditText extends AppCompatEditText {

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste) {
            int selection = getSelectionEnd();
            setText(SmileUtils.getSmiledText(getContext(), getText().toString()));
            // Puts the cursor back where the paste left it, clamped to the length of the new text.
            setSelection(Math.min(selection, length()));
        }
        return handled;
    }
}
