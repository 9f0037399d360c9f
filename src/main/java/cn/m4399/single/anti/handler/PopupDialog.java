/*
 * Dialog for a type 1 popup, built on the activity DeviceInfo holds. Each text view is hidden when
 * its text is empty, the link opens through LinkOpener, and the number of buttons decides which
 * button views show. Back can close it only when the popup has a close button, and touches outside
 * never close it.
 */
package cn.m4399.single.anti.handler;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.single.LinkOpener;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.ResourceUtils;

/**
 * A type 1 popup: its content as title, its tips and link, and up to two buttons (left and right)
 * from the params. It can be cancelled only when it has a close button.
 */
public class PopupDialog extends AbsDialog {
    private final PopupInfo info;

    public PopupDialog(ButtonsPopup popup, AbsDialog.DialogParams params) {
        super(DeviceInfo.getInstance().getActivity(), params);
        this.info = popup.info;
    }

    @Override
    protected void setupWindow() {
        // Without a close button, back does not close the popup, so the user has to choose one of
        // its buttons.
        setCancelable(info.closeButton != null);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void fillContent() {
        setText("m4399single_anti_guest_aga_tv_title", info.content);
        setText("m4399single_anti_guest_aga_tv_tip", info.tips);
        // A popup without a link has null text here, so the link view is hidden and its click
        // listener cannot be triggered.
        TextView link = setText("m4399single_anti_guest_aga_tv_destroy", info.link == null ? null : info.link.text);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.open(info.link);
            }
        });
        // One button shows only the negative view and two or more show both; null buttons count as
        // 0 and show neither.
        int count = info.buttons == null ? 0 : info.buttons.length;
        setViewVisible(ResourceUtils.id("m4399single_id_tv_negative"), count >= 1);
        setViewVisible(ResourceUtils.id("m4399single_id_tv_positive"), count >= 2);
    }

    private TextView setText(String id, String text) {
        TextView view = (TextView) findViewById(ResourceUtils.id(id));
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return view;
    }
}
