/*
 * Receives the show and hide progress calls and the two kinds of outcome of a gift-code request.
 */
package cn.m4399.single.gift;

interface GiftCodeCallback {
    void showProgress();

    void hideProgress();

    void onGiftSuccess(String title, String message, String giftCode, String giftMark);

    void onGiftChecked(String title, String message, String giftCode);
}
