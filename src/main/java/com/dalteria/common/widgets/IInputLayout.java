package com.dalteria.common.widgets;

/**
 * An input field of a form: an initial value, the value typed, an error and the focus.
 */
public interface IInputLayout {
    void setInitValue(String defaultValue);

    String getValue();

    void setError(CharSequence error);

    void setFocus();
}
