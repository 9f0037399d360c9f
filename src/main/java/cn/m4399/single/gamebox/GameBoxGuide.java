/*
 * Picks an action by the game box's installation state: launches it when installed, installs it
 * when the package is ready, shows a toast while downloading, and in any other state asks with a
 * dialog whether to download it now.
 */
package cn.m4399.single.gamebox;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Toaster;

/**
 * Leads the player to the game box by its installation state: download, install or open it.
 */
public class GameBoxGuide {
    public static void show(final Activity activity) {
        switch (Installation.getState()) {
            case Installed:
                GameBoxLauncher.launch(activity, GameBoxLauncher.getLaunchIntent());
                break;
            case Ready:
                Installation.installApk();
                break;
            case Downloading:
                Toaster.show(ResourceUtils.getString("m4399single_box_notification_msg_downloading"));
                break;
            default:
                // The dialog has only a positive button, so ConfirmDialog gives it the
                // single-button style; back or an outside tap closes it without downloading.
                new ConfirmDialog(activity, new AbsDialog.DialogParams()
                        .title(ResourceUtils.stringId("m4399single_box_dialog_warm_tips"))
                        .positive(ResourceUtils.stringId("m4399single_box_dialog_download_now"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog is dismissed before the download starts, so
                                        // it is not left open.
                                        dialog.dismiss();
                                        Installation.startDownload();
                                    }
                                }),
                        ResourceUtils.stringId("m4399single_box_dialog_msg_normal")
                ).show();
                break;
        }
    }
}
