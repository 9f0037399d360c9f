package cn.m4399.single.support;

/**
 * Receives the result of an asynchronous operation.
 */
public interface ResultCallback<T> {
    void onFinished(AlResult<T> result);
}
