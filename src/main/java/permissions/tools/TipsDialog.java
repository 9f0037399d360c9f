/*
 * Shows a consent dialog that cannot be cancelled, sized to 95% of the screen width. It builds the
 * dialog text from several string resources, one of which is a clickable privacy policy link, and
 * reports agree or disagree through ITipsResultCallback. The context, flag, callback and dialog
 * are kept in static fields, so the latest showDialog call replaces them for every listener. The
 * link opens either an online page through ShowWebView or PrivacyPolicyActivity, depending on the
 * flag.
 */
package permissions.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TipsDialog {
    private static final String TAG = "Android__Tips__";

    private static Dialog dialog;
    private static Context mContext;
    /**
     * Overwritten on every showDialog call; this initial value only matters before the first call.
     */
    private static boolean m_isShowPrivacyPolicyOnline = true;

    private static ITipsResultCallback mITipsResultCallback;

    public static void showDialog(Context context, Boolean isShowPrivacyPolicyOnline, ITipsResultCallback ITipsResultCallback) {
        Log.d(TAG, "showDialog");
        mContext = context;
        // Auto-unboxing: a null Boolean throws NullPointerException here, before the try block, so
        // it is not caught.
        m_isShowPrivacyPolicyOnline = isShowPrivacyPolicyOnline;
        mITipsResultCallback = ITipsResultCallback;

        try {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View myview = inflater.inflate(CPResourceUtil.getLayoutId(mContext, "permissions_tips_dialog_layout"), null);
            // The anonymous subclass resizes the window as soon as setContentView attaches the
            // layout, before the dialog is shown.
            dialog = new Dialog(mContext, CPResourceUtil.getStyleId(mContext, "dialogNoBg")) {
                @Override
                public void onContentChanged() {
                    super.onContentChanged();
                    Log.d(TAG, "showDialog --- onContentChanged");
                    WindowManager.LayoutParams params = this.getWindow().getAttributes();
                    // Example: on a 1080 px wide screen, 1080 × 0.95 = 1026.0, which is cast to
                    // 1026 px. getScreenWidth casts the stored context to Activity.
                    params.width = (int) (getScreenWidth(TipsDialog.mContext) * (0.95f));
                    getWindow().setAttributes(params);
                    getWindow().setGravity(Gravity.CENTER);
                    Log.d(TAG, "showDialog --- onContentChanged --- params.width = " + params.width);
                }
            };

            dialog.setContentView(myview);
            dialog.setCancelable(false);
            dialog.show();

            Window dialogWindow = dialog.getWindow();
            // A transparent window background means only the layout's own background is visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);//设置窗口背景为透明
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            // The same 95% width is applied again after show, on the same window attributes.
            lp.width = (int) (getScreenWidth(mContext) * (0.95f));
            dialogWindow.setAttributes(lp);
            Log.d(TAG, "showDialog --- dialog.show --- lp.width = " + lp.width + " --- lp.height = " + lp.height);

            // The span covers the whole string, from 0 to its length, so all of tips_content_2 is
            // the link.
            SpannableString spanString = new SpannableString(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_2")));

            spanString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    // The static flag is read when the link is tapped, so a later showDialog call
                    // can change where an older dialog's link goes.
                    if (m_isShowPrivacyPolicyOnline) {
                        ShowWebView.ShowWebPage(mContext, "http://pfugm.policy.example/noticePro");
                    } else
                        showPrivacyPolicyActivity();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.BLUE);    //设置文字颜色
                    ds.setUnderlineText(false);    //不显示下划线
                }
            }, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The final text order is tips_content_4; then tips_content_5, 6 and 7 parsed as HTML;
            // then 8, 1, the link text (tips_content_2) and 3.
            TextView contentTextView = (TextView) myview.findViewById(CPResourceUtil.getId(mContext, "contentTextView"));
            contentTextView.setText(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_4")));

            // API 24 and later need the flags overload of Html.fromHtml; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_5")), Html.FROM_HTML_MODE_LEGACY));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_6")), Html.FROM_HTML_MODE_LEGACY));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_7")), Html.FROM_HTML_MODE_LEGACY));
            } else {
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_5"))));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_6"))));
                contentTextView.append(Html.fromHtml(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_7"))));

            }

            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_8")));
            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_1")));
            contentTextView.append(spanString);
            contentTextView.append(mContext.getString(CPResourceUtil.getStringId(mContext, "tips_content_3")));

            // Without LinkMovementMethod, the ClickableSpan would draw but never receive taps.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());    //使可点击文字能响应点击

            Button disagreeBtn = (Button) myview.findViewById(CPResourceUtil.getId(mContext, "disagreeBtn"));
            Button agreeBtn = (Button) myview.findViewById(CPResourceUtil.getId(mContext, "agreeBtn"));

            disagreeBtn.setClickable(true);
            disagreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs, and the callback gets
                    // false for disagree.
                    dialog.dismiss();
                    Log.d(TAG, "disagreeBtn");

                    if (mITipsResultCallback != null) {
                        mITipsResultCallback.onResult(false);
                    }
                }
            });

            agreeBtn.setClickable(true);
            agreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same order as disagree, but the callback gets true.
                    dialog.dismiss();
                    Log.d(TAG, "agreeBtn");

                    if (mITipsResultCallback != null) {
                        mITipsResultCallback.onResult(true);
                    }
                }
            });
        } catch (Exception e) {
            // A missing resource or a context that is not an Activity ends up here and is only
            // logged. If the failure happens before the button listeners are set, the callback is
            // never called.
            Log.d(TAG, "showDialog--- e = " + e);
        }
    }

    private static void showPrivacyPolicyActivity() {
        Log.d(TAG, "showPrivacyPolicyActivity");

        // Started from the stored context, so that context needs to be able to start activities,
        // as an Activity can.
        Intent intent = new Intent(mContext, PrivacyPolicyActivity.class);
        mContext.startActivity(intent);
    }

    private static void showToast(String text) {
        Log.d(TAG, "shoToast--- text = " + text);
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取屏幕宽度，单位为px
     */
    public static int getScreenWidth(Context mContext) {
        // The context must be an Activity for the cast. The width is read in pixels from the
        // default display's metrics; the height is read only for the log.
        WindowManager manager = ((Activity) mContext).getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        //获取屏幕宽度和高度
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        Log.d(TAG, "getScreenWidth--- width = " + width + "--- height = " + height);
        return width;
    }

    public static int getScreenHeight(Context mContext) {
        // Same steps as getScreenWidth, but returns the pixel height of the default display.
        WindowManager manager = ((Activity) mContext).getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        //获取屏幕宽度和高度
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        Log.d(TAG, "getScreenWidth--- width = " + width + "--- height = " + height);
        return height;
    }
}
