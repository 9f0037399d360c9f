/*
 * Callback with a start notice and a finish carrying code, message and data.
 */
package cn.m4399.single.api;

public interface UpgradeProgress<T> {
    void onStart();

    void onFinished(int code, String message, T data);
}
