/*
 * Single-method contract: reOrder with start and end positions.
 */
package com.dalteria.common.widgets.gridgrag;

public interface DragAdapterInterface {

    public void reOrder(int startPosition, int endPosition);
}
