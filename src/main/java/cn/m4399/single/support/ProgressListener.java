package cn.m4399.single.support;

/**
 * Follows a long task: its start, its progress values and its end.
 */
public interface ProgressListener<T> {
    void onStart();

    void onProgress(long... values);

    void onFinished(int code, String message, T data);
}
