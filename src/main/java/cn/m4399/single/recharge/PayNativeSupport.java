package cn.m4399.single.recharge;

/**
 * Native part of the recharge, in library "4399Single" (loaded by SdkInitializer).
 */
public class PayNativeSupport {

    /**
     * @param data uid and device uuid
     * @return the mark of a new order
     */
    static native String nativeGetMark(String[] data);
}
