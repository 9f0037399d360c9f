package cn.m4399.single;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.single.anti.handler.AntiPopupManager;
import cn.m4399.single.anti.handler.CountdownManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the anti-addiction data of each heartbeat answer and shows its popups through the managers:
 * the real-name popups first, then the timed ones and the countdown.
 */
public class PopupController {
    private static final PopupController INSTANCE = new PopupController();

    private final Map<String, DialogInterface> dialogs = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountdownManager countdown;
    private BasePopupManager managers;
    private PopupData data;
    private boolean showing;
    private boolean finished;
    private boolean exitOnClose;

    public static PopupController getInstance() {
        return INSTANCE;
    }

    public Map<String, DialogInterface> getDialogs() {
        return dialogs;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * A heartbeat's answer; ignored once the play time is over.
     */
    public void update(PopupData data) {
        if (!finished) {
            this.data = data;
            show();
        }
    }

    /**
     * With dismiss the popups on screen are closed; without keep the data they came from is dropped
     * with its countdown, so the next heartbeat's answer decides again.
     */
    public void update(boolean dismiss, boolean keep) {
        if (dismiss) {
            for (DialogInterface dialog : dialogs.values()) {
                dialog.dismiss();
            }
            dialogs.clear();
            showing = false;
        }
        if (!keep) {
            data = null;
            if (countdown != null) {
                countdown.destroy();
            }
            managers = null;
        }
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished && !showing && data != null) {
                    if (managers == null) {
                        countdown = new CountdownManager(PopupController.this);
                        managers = new AntiPopupManager(countdown, PopupController.this);
                    }
                    managers.dispatch(data);
                }
            }
        });
    }

    /**
     * The play time is over: with stop no later answer is shown, with exit the game ends when the
     * last popup is closed.
     */
    public void finish(boolean stop, boolean exit) {
        finished = stop;
        exitOnClose = exit;
        if (stop && countdown != null) {
            countdown.destroy();
        }
    }

    boolean exitOnClose() {
        return exitOnClose;
    }
}
