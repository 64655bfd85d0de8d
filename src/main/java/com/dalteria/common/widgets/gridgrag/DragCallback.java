package com.dalteria.common.widgets.gridgrag;

/**开始拖动或者松手的事件*/
public interface DragCallback {
    /**开始拖动，index:position*/
    void startDrag(int index);
    /**结束拖动，index:position*/
    void endDrag(int index);
}
