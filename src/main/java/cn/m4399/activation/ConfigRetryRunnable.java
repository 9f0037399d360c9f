/*
 * Requests the game config again with the callback given at construction, so the retry can be run
 * later without building that callback again.
 */
package cn.m4399.activation;

public class ConfigRetryRunnable implements Runnable {
    private final ActivationChecker.GameConfigRetryable retryCallback;

    public ConfigRetryRunnable(ActivationChecker.GameConfigRetryable retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void run() {
        ActivationChecker.requestGameConfig(retryCallback);
    }
}
