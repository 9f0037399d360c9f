/*
 * Shows the real-name dialog from the type 3 pop config and lets its close, switch-account and
 * two-button popups chain to further popups. A button whose action is "new_popups" names a target
 * id. showPopupById then rebuilds an id-to-popup map from the response's "other_popups" object and
 * "pop_config" array, shows the match and dismisses the dialog that led there. Any other action
 * goes to onButtonAction with the shared callback. Shown dialogs are registered in
 * PopupController's dialog map under a first- or second-level key.
 */
package cn.m4399.single.anti.handler;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.single.BasePopupManager;
import cn.m4399.single.PopupController;
import cn.m4399.single.PopupData;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.ResourceUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiPopupManager extends BasePopupManager {
    /**
     * The listeners built in showRealNameDialog read this field when clicked, not when created, so
     * a later showRealNameDialog call changes which dialog older listeners pass on.
     */
    private AntiGuestDialog firstLevelDialog;

    public AntiPopupManager(BasePopupManager prev, PopupController controller) {
        // The controller is kept so showRealNameDialog can mark a popup as showing.
        super(prev);
        this.controller = controller;
    }

    /**
     * Values are ButtonsPopup, PopupInfo, TimedPopup or RealNameInfo chosen by each entry's
     * "type"; other types and non-object entries are skipped.
     */
    private HashMap<String, Object> buildPopups(PopupData data) {
        final HashMap<String, Object> map = new HashMap<>();
        final JSONObject batch = data.getObject("other_popups");
        if (batch != null) {
            for (Iterator<String> keys = batch.keys();
                    keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject popup = batch.optJSONObject(key);
                if (popup != null) {
                    // In "other_popups" a type 1 entry becomes a ButtonsPopup keyed by its JSON
                    // key, not by any id inside it.
                    if (popup.optInt("type") == 1) {
                        final ButtonsPopup buttons = new ButtonsPopup();
                        buttons.parse(popup);
                        map.put(key, buttons);
                    } else if (popup.optInt("type") == 2) {
                        map.put(key, new TimedPopup(popup));
                    } else if (popup.optInt("type") == 3) {
                        map.put(key, new RealNameInfo(popup));
                    }
                }
            }
        }
        // pop_config entries are added after other_popups, so an id present in both resolves to
        // the pop_config entry; type 1 entries here become PopupInfo rather than ButtonsPopup.
        final JSONArray popConfig = data.getArray("pop_config");
        for (int i = 0; i < popConfig.length(); i++) {
            final JSONObject popup = popConfig.optJSONObject(i);
            if (popup != null) {
                if (popup.optInt("type") == 1) {
                    final PopupInfo info = new PopupInfo(popup);
                    map.put(info.id, info);
                } else if (popup.optInt("type") == 2) {
                    final TimedPopup info = new TimedPopup(popup);
                    map.put(info.id, info);
                } else if (popup.optInt("type") == 3) {
                    final RealNameInfo info = new RealNameInfo(popup);
                    map.put(info.getId(), info);
                }
            }
        }
        return map;
    }

    @Override
    protected void onPopupData(PopupData data, final Runnable callback) {
        // hasPopup gates this call, so a type 3 pop config is expected to exist.
        final RealNameInfo realname = new RealNameInfo(data.getPopConfig(3));
        showRealNameDialog(data, callback, realname);
    }

    @Override
    protected boolean hasPopup(PopupData data) {
        // The manager applies only when the pop config holds a type 3 entry.
        return hasPopConfig(data, 3);
    }

    private void showPopupById(DialogInterface prevDlg,
            final PopupData data, final Runnable callback, String popupId) {
        // The map is rebuilt from the same data on every call, so each step of a chain can reach
        // any popup in the response.
        final HashMap<String, Object> map = buildPopups(data);
        // An id missing from the map, or mapped to a type with no branch below, shows nothing and
        // leaves prevDlg open.
        if (map.containsKey(popupId)) {
            final Object popup = map.get(popupId);
            if (popup instanceof ButtonsPopup) {
                final ButtonsPopup buttons =
                        (ButtonsPopup) popup;
                final ButtonInfo[] buttonsArray =
                        buttons.buttons;
                // Missing buttons give empty labels: with one button the right label is "", with
                // none both are.
                final String sBtnRight =
                        buttonsArray != null && buttonsArray.length >= 2 ?
                                buttonsArray[1].text : "";
                final String sBtnLeft =
                        buttonsArray != null && buttonsArray.length >= 1 ?
                                buttonsArray[0].text : "";

                AbsDialog dialog = new PopupDialog(buttons,
                        new AbsDialog.DialogParams().setLayout(
                                ResourceUtils.layout("m4399single_anti_guest_aga_dialog"))
                                .setLeftButton(sBtnLeft,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Clicked button0
                                                final ButtonInfo sLeftButton
                                                        = buttons.buttons[0];
                                                // Chaining passes this button dialog as the next
                                                // prevDlg, so chains can go any number of steps
                                                // deep.
                                                if ("new_popups".equals(
                                                        sLeftButton.action)) {
                                                    showPopupById(dialog, data,
                                                            callback,
                                                            sLeftButton.target);
                                                } else {
                                                    onButtonAction(callback,
                                                            sLeftButton,
                                                            dialog);
                                                }
                                            }
                                        })
                                .setRightButton(sBtnRight,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Clicked button1
                                                final ButtonInfo sRightButton =
                                                        buttons.buttons[1];
                                                if ("new_popups".equals(
                                                        sRightButton.action)) {
                                                    showPopupById(dialog, data,
                                                            callback,
                                                            sRightButton.target);
                                                } else {
                                                    onButtonAction(callback,
                                                            sRightButton,
                                                            dialog);
                                                }
                                            }
                                        }));

                // The new dialog is shown before the previous one is dismissed, so the screen is
                // never left without a popup in between.
                dialog.show();
                PopupController.getInstance().getDialogs().put("second_level_dialog", dialog);
                prevDlg.dismiss();
            } else if (popup instanceof TimedPopup) {
                // A timed popup goes through the base class's showTimedPopup, and the previous
                // dialog is still dismissed.
                showTimedPopup((TimedPopup) popup);
                prevDlg.dismiss();
            } else if (popup instanceof RealNameInfo) {
                final RealNameInfo info = (RealNameInfo) popup;
                // showRealNameDialog reassigns firstLevelDialog before prevDlg is dismissed; if
                // the activity is not alive, prevDlg closes and nothing replaces it.
                showRealNameDialog(data, callback, info);
                prevDlg.dismiss();
            }
        }
    }

    private void showRealNameDialog(final PopupData data,
            final Runnable callback, final RealNameInfo info) {
        // When the activity is not alive, nothing is shown, the controller flag and dialog map
        // stay untouched, and the callback is not run here.
        if (Checker.isActivityAlive(DeviceInfo.getInstance().getActivity())) {
            firstLevelDialog = new AntiGuestDialog(
                    info,
                    new View.OnClickListener() {
                        /**
                         * The user clicked the 'X' button to close the
                         * dialog.
                         *
                         * @param v The view clicked.
                         */
                        @Override
                        public void onClick(View v) {
                            // Close
                            final ButtonInfo sCloseButton =
                                    info.closeButton;
                            // Any action other than "new_popups" passes the close button to
                            // onButtonAction as is, null included, with the current first-level
                            // dialog.
                            if (sCloseButton != null &&
                                    "new_popups".equals(
                                            sCloseButton.action)) {
                                showPopupById(firstLevelDialog, data,
                                        callback,
                                        sCloseButton.target
                                );
                            } else {
                                onButtonAction(callback,
                                        sCloseButton,
                                        firstLevelDialog);
                            }
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switch account
                            final ButtonInfo sSwitchButton =
                                    info.switchAccountButton;
                            // Same routing as the close button, using the switch-account button
                            // config.
                            if (sSwitchButton != null &&
                                    "new_popups".equals(
                                            sSwitchButton.action)) {
                                showPopupById(
                                        firstLevelDialog,
                                        data, callback,
                                        sSwitchButton.target
                                );
                            } else {
                                onButtonAction(callback,
                                        sSwitchButton,
                                        firstLevelDialog);
                            }
                        }
                    });

            // The dialog is shown first, then the controller is told a popup is showing, then the
            // dialog is registered.
            firstLevelDialog.show();
            if (controller != null) {
                controller.setShowing(true);
            }
            PopupController.getInstance().getDialogs()
                    .put("first_level_dialog", firstLevelDialog);
        }
    }
}
