/*
 * Shared string keys and a result code used by the image selector.
 */
package com.dalteria.common.widgets.imageselector;

public interface Constants {

    String IS_SINGLE = "is_single";

    String IS_CONFIRM = "is_confirm";

    String MAX_SELECT_COUNT = "max_select_count";

    String POSITION = "position";

    int RESULT_CODE = 18;
}
