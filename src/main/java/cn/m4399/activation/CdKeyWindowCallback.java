/*
 * A CdKeyRetryable built from a GameConfigCallback; it adds no members of its own.
 */
package cn.m4399.activation;

public class CdKeyWindowCallback implements ActivationChecker.CdKeyRetryable {
    public CdKeyWindowCallback(GameConfigCallback configCallback) {
    }
}
