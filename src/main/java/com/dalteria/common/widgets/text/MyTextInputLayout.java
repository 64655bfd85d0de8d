/*
 * Wraps a Material TextInputLayout so callers can read a value with a fallback. setInitValue
 * stores a default and shows it in the hint, and getValue returns the typed text or, when the
 * field is empty, that default. Setting text and adding listeners are passed on to the inner
 * EditText when one is attached.
 */
package com.dalteria.common.widgets.text;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.dalteria.common.widgets.IInputLayout;

public class MyTextInputLayout extends TextInputLayout implements IInputLayout {

    /**
     * Fallback that getValue returns while the field is empty; setInitValue sets it.
     */
    private String initValue = "";
    public MyTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyTextInputLayout(@NonNull Context context) {
        this(context, null);
    }

    public MyTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs) {

        this(context, attrs, 0);
    }

    @Override
    public void setInitValue(String defaultValue) {
        initValue = defaultValue;
        // There are three hint forms. A hint containing %s gets the default formatted into it. A
        // hint with no trailing bracketed part gets " [default]" appended. Otherwise the old
        // bracketed part is removed first, so "Port [80]" becomes "Port [8080]" after
        // setInitValue("8080").
        if ( getHint() != null ) {
            if ( getHint().toString().contains("%s")) {
                setHint(String.format(getHint().toString(), defaultValue));
            }
            else if ( !getHint().toString().matches(".*?\\[(.*?)\\]")) {
                setHint(getHint()+String.format(" [%s]",defaultValue));
            }
            else setHint(getHint().toString().replaceAll(" \\[(.*?)\\]","")+String.format(" [%s]",defaultValue));
        }
    }

    public void setText(CharSequence text) {
        if ( getEditText() != null ) getEditText().setText(text);
    }

    public CharSequence getText() {
        if ( getEditText() != null ) return getEditText().getText();
        else return "";
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
    }

    @Override
    public String getValue() {
        // Any typed text, even whitespace, wins over the default; only a length of zero falls back
        // to initValue.
        if ( getEditText().getText() != null
                && getEditText().getText().length() > 0) {
            return getEditText().getText().toString();
        }
        return initValue;
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        if ( getEditText() != null ) {
            getEditText().addTextChangedListener(textWatcher);
        }
    }

    @Override
    public void setFocus() {
        requestFocus();
    }
}
