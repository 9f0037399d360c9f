/*
 * Robolectric test of the real-name input dialog. It starts the core with game key "realname" and
 * builds an IdentityDialogData whose tip text holds a service number followed by a phone number,
 * then shows an IdCardInputDialog. It checks that the tip holds exactly one clickable span and
 * that clicking it puts the phone value on the clipboard, as read back by Clipboard.pasteText. It
 * also checks that a clip holding only a URI reads back as null.
 */
package cn.m4399.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.Clipboard;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCardInputDialogTest {

    @Test
    public void aServiceNumberBeforeThePhoneStaysPlainAndTheCopiedPhoneIsPasted() throws Exception {
        // StandIn is started before startCore; the result of startCore is not checked, since the
        // dialog only needs the core set up.
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreTests.startCore(activity, "realname");
        IdentityDialogData data = new IdentityDialogData();
        data.title = "实名认证";
        data.content = "根据规定，游戏用户需进行实名认证";
        data.nameLabel = "姓名";
        data.idLabel = "身份证";
        data.nameHint = new IdentityDialogData.Hint();
        data.idHint = new IdentityDialogData.Hint();
        data.tip = new IdentityDialogData.HintInfo();
        // The normal text contains both numbers, so the single span has to be picked out from the
        // phone value alone.
        data.tip.normal = "客服 400-100，或致电 020-1234";
        data.tip.phone = "020-1234";
        data.tip.serviceNumber = "400-100";
        data.foreign = new IdentityDialogData.Foreign();
        IdCardInputDialog dialog = new IdCardInputDialog(activity, new AbsDialog.DialogParams(), data, false);
        dialog.show();

        TextView tip = dialog.findViewById(R.id.m4399single_identity_input_dialog_tv_tip);
        Spanned text = (Spanned) tip.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one span means the service number, though it comes first, is not made clickable.
        assertEquals(1, spans.length);
        // The span's click handler is called directly with the tip view, as a tap would call it.
        spans[0].onClick(tip);
        assertEquals("020-1234", Clipboard.pasteText());

        // A clip without text pastes nothing.
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://m.4399api.com/")));
        assertNull(Clipboard.pasteText());
    }
}
