package cn.m4399.activation;

/**
 * Starts the activation flow: ActivationChecker.requestGameConfig(new GameConfigCallback()); the game config is
 * stored into the process-wide SdkContext.
 */
public class GameConfigCallback implements ActivationChecker.GameConfigRetryable {
    public final SdkContext sdkContext = SdkContext.Holder.instance;
}
