/*
 * Holds the body of a finished request and is handed to a Request listener.
 */
package cn.m4399.activation;

public class Response<T> {
    public final T body;

    public Response(T body) {
        this.body = body;
    }
}
