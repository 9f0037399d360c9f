/*
 * Callback receiving a gift code together with its mark.
 */
package cn.m4399.single.api;

public interface GiftCodeValidateListener {
    void onValidated(String giftCode, String giftMark);
}
