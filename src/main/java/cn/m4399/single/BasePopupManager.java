/*
 * Each manager links to the one before it. In dispatch, a manager with popups for the data shows
 * them and gets a continuation that dispatches the same data to the previous link; a manager with
 * nothing to show forwards the data at once. Popup dialogs send every button press and cancel
 * through onButtonAction, which updates the shared PopupController.
 */
package cn.m4399.single;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.single.anti.handler.ButtonInfo;
import cn.m4399.single.anti.handler.ButtonsPopup;
import cn.m4399.single.anti.handler.PopupDialog;
import cn.m4399.single.anti.handler.PopupInfo;
import cn.m4399.single.anti.handler.TimedPopup;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.App;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.ResourceUtils;

/**
 * One link of the popup chain: handles the data it has popups for and hands the rest, or what
 * follows once its popup is closed, to the previous link.
 */
public abstract class BasePopupManager {
    private final BasePopupManager prev;
    /**
     * The constructor does not set this; it must be assigned before showPopup or onButtonAction
     * runs, because both use it.
     */
    protected PopupController controller;

    protected BasePopupManager(BasePopupManager prev) {
        this.prev = prev;
    }

    protected abstract void onPopupData(PopupData data, Runnable callback);

    protected abstract boolean hasPopup(PopupData data);

    void dispatch(final PopupData data) {
        if (hasPopup(data)) {
            // The first link has no previous one, so it gets a null callback and the chain ends
            // with its popup.
            onPopupData(data, prev == null ? null : new Runnable() {
                @Override
                public void run() {
                    prev.dispatch(data);
                }
            });
        } else if (prev != null) {
            prev.dispatch(data);
        }
    }

    protected boolean hasPopConfig(PopupData data, int type) {
        // indexOfPopConfig gives -1 when no entry of that type exists, and null data counts as
        // having none.
        return data != null && data.indexOfPopConfig(type) != -1;
    }

    /**
     * A banner over the top of the game: the content (a tap opens the link) and a close label, the
     * final text when there is one; with a final time it goes after that many seconds.
     */
    protected void showTimedPopup(final TimedPopup popup) {
        Activity activity = DeviceInfo.getInstance().getActivity();
        // Without a live activity the banner is dropped, not queued.
        if (!Checker.isActivityAlive(activity)) {
            return;
        }
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        final View banner = LayoutInflater.from(activity).inflate(
                ResourceUtils.layout("m4399single_anti_banner"), root, false);
        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                root.removeView(banner);
            }
        };
        TextView content = (TextView) banner.findViewById(ResourceUtils.id("m4399single_anti_banner_tv_content"));
        content.setText(popup.content);
        // A null link leaves the content without a click handler.
        content.setOnClickListener(popup.link == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.open(popup.link);
            }
        });
        TextView close = (TextView) banner.findViewById(ResourceUtils.id("m4399single_anti_banner_tv_close"));
        if (!TextUtils.isEmpty(popup.finalText)) {
            close.setText(popup.finalText);
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove.run();
            }
        });
        root.addView(banner);
        if (popup.time > 0) {
            // time is in seconds, so 5 schedules removal after 5000 ms. If the close label already
            // removed the banner, the later removeView finds no child and does nothing.
            banner.postDelayed(remove, popup.time * 1000);
        }
    }

    protected void showPopup(final Runnable callback, final PopupInfo info) {
        // A missing buttons array is treated as empty, so both buttons get empty labels.
        final ButtonInfo[] buttons = info.buttons == null ? new ButtonInfo[0] : info.buttons;
        AbsDialog dialog = new PopupDialog(new ButtonsPopup(info), new AbsDialog.DialogParams()
                .setLayout(ResourceUtils.layout("m4399single_anti_guest_aga_dialog"))
                .setLeftButton(buttons.length >= 1 ? buttons[0].text : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonAction(callback, buttons[0], dialog);
                    }
                })
                .setRightButton(buttons.length >= 2 ? buttons[1].text : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonAction(callback, buttons[1], dialog);
                    }
                }));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel, such as the back key, is handled like pressing the popup's close
                // button.
                onButtonAction(callback, info.closeButton, dialog);
            }
        });
        dialog.show();
        controller.setShowing(true);
        // Storing under a fixed key replaces any earlier dialog kept there, so the controller
        // tracks one such dialog.
        controller.getDialogs().put("second_level_dialog", dialog);
    }

    /**
     * Closes the popup and goes on with the chain; once the play time is over the game ends instead.
     */
    protected void onButtonAction(Runnable callback, ButtonInfo button, DialogInterface dialog) {
        dialog.dismiss();
        // Removing by value deletes the entry whatever key it was stored under; values().remove
        // drops only the first match.
        controller.getDialogs().values().remove(dialog);
        controller.setShowing(false);
        // exitOnClose is checked after showing is cleared. When it holds, the app exits and the
        // rest of the chain does not run.
        if (controller.exitOnClose()) {
            App.exitApp(DeviceInfo.getInstance().getActivity());
        } else if (callback != null) {
            callback.run();
        }
    }
}
