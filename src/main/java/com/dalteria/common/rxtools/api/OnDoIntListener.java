/*
 * Callback interface that receives a single int value through doSomething.
 */
package com.dalteria.common.rxtools.api;

public interface OnDoIntListener {
    void doSomething(int i);
}
