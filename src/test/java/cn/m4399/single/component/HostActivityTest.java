/*
 * Tests the component layer. HostActivity.with(...).start() records an intent; an activity built
 * from it shows the named BaseFragment in the container, with the extras as its arguments. Back
 * press calls the fragment's onExit and finishes the host. A second test checks that ConfirmDialog
 * wires its negative and positive views to the listeners given in DialogParams, with the matching
 * which values.
 */
package cn.m4399.single.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import cn.m4399.single.BaseFragment;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        Sdk.init(new Sdk.Builder().setContext(RuntimeEnvironment.getApplication()).setDebug(true));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A minimal page that keeps the argument it read and counts onExit calls. The counter is
     * static, so the test reads it without holding the instance.
     */
    public static class Page extends BaseFragment {
        static int exits;
        int source;

        @Override
        protected int layoutId() {
            // Any existing layout works; the page only has to inflate.
            return R.layout.m4399single_component_progress;
        }

        @Override
        protected boolean readArguments() {
            source = getArguments().getInt("KEY_LOGIN_SOURCE");
            return true;
        }

        @Override
        public void onExit() {
            exits++;
        }
    }

    @Test
    public void hostShowsThePageWithItsExtrasAndBackClosesIt() {
        HostActivity.with(game).fragment(Page.class).extra("KEY_LOGIN_SOURCE", 3).start();
        // Under Robolectric start() only records the intent, so the test builds HostActivity from
        // it itself.
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, started).setup();
        HostActivity host = controller.get();

        Page page = (Page) host.getSupportFragmentManager().findFragmentById(R.id.m4399single_component_fl_container);
        assertEquals(3, page.source);

        // The static counter outlives tests, so it is reset just before the back press.
        Page.exits = 0;
        host.onBackPressed();
        assertEquals(1, Page.exits);
        assertTrue(host.isFinishing());
    }

    @Test
    public void confirmButtonsCallTheirListenersWithWhich() {
        final List<Integer> clicks = new ArrayList<>();
        // One listener serves both buttons; the which argument tells them apart, recorded in click
        // order.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(game, new AbsDialog.DialogParams()
                .title(R.string.m4399single_action_confirm)
                .positive(R.string.m4399single_action_confirm, listener)
                .negative(R.string.m4399single_action_cancel, listener), "message");
        dialog.show();
        // Runs pending main-looper work so the dialog's views are in place before they are read.
        ShadowLooper.idleMainLooper();

        assertEquals("message",
                ((TextView) dialog.findViewById(R.id.m4399single_component_tv_message)).getText().toString());
        dialog.findViewById(R.id.m4399single_id_tv_negative).performClick();
        dialog.findViewById(R.id.m4399single_id_tv_positive).performClick();
        // The negative view was clicked first, so BUTTON_NEGATIVE must come first in the list.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
    }
}
