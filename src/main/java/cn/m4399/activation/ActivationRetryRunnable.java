/*
 * Requests the CD-key window again with the callback given at construction, so a failed request
 * can be repeated later without building the callback again.
 */
package cn.m4399.activation;

public class ActivationRetryRunnable implements Runnable {
    private final ActivationChecker.CdKeyRetryable retryCallback;

    public ActivationRetryRunnable(ActivationChecker.CdKeyRetryable retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void run() {
        ActivationChecker.requestCdKeyWindow(retryCallback);
    }
}
