package cn.m4399.activation;

public class CdKeyWindowCallback implements ActivationChecker.CdKeyRetryable {
    public final GameConfigCallback configCallback;

    public CdKeyWindowCallback(GameConfigCallback configCallback) {
        this.configCallback = configCallback;
    }
}
