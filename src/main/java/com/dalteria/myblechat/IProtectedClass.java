package com.dalteria.myblechat;

/**
 * 受保护的类，不允被混淆的类需要继承该类
 */
public interface IProtectedClass {
}
