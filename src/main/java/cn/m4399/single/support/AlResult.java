package cn.m4399.single.support;

/**
 * The result of an operation: a code, whether it succeeded, a message and optional data.
 */
public class AlResult<T> {

    public static final AlResult<Void> OK = new AlResult<>(0, true, "");
    public static final AlResult<Void> BAD = new AlResult<>(3, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;
    // Set for transport failures (no connection, timeout ...), kept by the copy constructors.
    private boolean networkError;

    /**
     * A failure of the transport itself: the request got no answer.
     */
    public static <T> AlResult<T> networkError(String message, T data) {
        AlResult<T> result = new AlResult<>(3, false, message, data);
        result.networkError = true;
        return result;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int msgResId) {
        this(code, success, Sdk.getAppContext().getString(msgResId), null);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    public AlResult(AlResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
        this.networkError = other.networkError;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isNetworkError() {
        return networkError;
    }
}
