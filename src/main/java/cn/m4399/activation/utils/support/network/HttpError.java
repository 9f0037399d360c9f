package cn.m4399.activation.utils.support.network;

/**
 * A request that failed: no answer, or an http error status.
 */
public class HttpError extends Exception {
    public HttpError(Throwable cause) {
        super(cause);
    }
}
