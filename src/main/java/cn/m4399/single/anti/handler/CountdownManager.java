/*
 * Handles time-limit messages. Each popup response that holds a type 2 pop config shows it as a
 * timed popup. A code 202 response with a "countdown" array starts a single CountdownTask. That
 * task posts a ticker every 5 seconds on the main looper; while the app is active it subtracts 5
 * from the remaining time and shows the message whose moment window holds the new value. At zero
 * it shows the "offline" popup and asks the controller to finish. destroy removes the pending
 * tick.
 */
package cn.m4399.single.anti.handler;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import cn.m4399.single.BasePopupManager;
import cn.m4399.single.PopupController;
import cn.m4399.single.PopupData;
import cn.m4399.single.support.App;
import cn.m4399.single.support.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountdownManager extends BasePopupManager {
    private CountdownTask countdownTask;

    public CountdownManager(PopupController controller) {
        super(null);
        this.controller = controller;
    }

    public void destroy() {
        // Only removes the pending tick; the task object stays assigned, so onPopupData will not
        // create another.
        if (countdownTask != null) {
            countdownTask.stop();
        }
    }

    @Override
    protected void onPopupData(PopupData data, final Runnable callback) {
        final int timeIndex = data.indexOfPopConfig(2);
        if (timeIndex != -1) {
            Logger.debugObject("Popup time message use 'am.popConfig(index)'");
            final TimedPopup time = new TimedPopup(
                    data.getPopConfig(2));
            showTimedPopup(time);
        }
        // The null check allows one task per manager: later 202 responses are ignored once a task
        // exists, even if it was never started.
        if (data.getCode() == 202 &&
                countdownTask == null) {
            if (data.getArray("countdown") != null) {
                countdownTask = new CountdownTask(this, data);
                if (countdownTask.hasRemaining()) {
                    countdownTask.start();
                }
            }
        }
    }

    @Override
    protected boolean hasPopup(PopupData data) {
        // True for code 202 even without a countdown array; null data yields false.
        return data != null && (
                data.getCode() == 202 ||
                        data.indexOfPopConfig(2) != -1);
    }


    private static class CountdownTask {
        private final SparseArray<JSONObject> messages;
        private final Handler handler;
        private final JSONObject offlineMessage;
        private CountdownManager owner;

        private int remaining;
        private Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // While the app is not active, remaining is not reduced and the tick is re-posted,
                // so the countdown pauses in the background.
                if (App.getAppState() == App.APP_STATE.ACTIVE) {
                    // Count the time.
                    remaining -= 5;

                    final int triggerMoment = findMoment(remaining,
                            messages);
                    Logger.debug(
                            "CountDownHandler moment message is : " +
                                    "%s",
                            triggerMoment);
                    if (triggerMoment > 0) {
                        Logger.debug(
                                "Popup time message use %s",
                                messages.get(triggerMoment));
                        // The next tick is posted before the moment popup, so the countdown keeps
                        // running after the message is shown.
                        handler.postDelayed(ticker, 5000);
                        final TimedPopup info = new TimedPopup(
                                messages.get(triggerMoment));
                        owner.showTimedPopup(info);
                    } else if (triggerMoment == 0) {
                        Logger.debug(
                                "Popup time message use %s",
                                offlineMessage);
                        // Times's up, exit with alert
                        final PopupInfo info =
                                new PopupInfo(offlineMessage);
                        // At zero no further tick is posted, so the task ends after showing the
                        // offline popup and finishing.
                        owner.showPopup(null, info);
                        owner.controller.finish(true, true);
                    } else {
                        // Next tick if occurs onPause
                        handler.postDelayed(ticker, 5000);
                    }
                } else {
                    handler.postDelayed(ticker, 5000);
                }
            }
        };

        private CountdownTask(CountdownManager owner,
                PopupData data) {
            this.owner = owner;
            // Treated as seconds, matching the 5-unit decrement per 5000 ms tick.
            this.remaining = data.getInt("time_remaining");
            this.messages = new SparseArray<>();
            final JSONArray sMessages = data.getArray(
                    "countdown");
            for (int i = 0; i < sMessages.length(); i++) {
                final JSONObject item = sMessages.optJSONObject(i);
                // Keyed by moment; a duplicate moment keeps the last item.
                messages.put(item.optInt("moment"), item);
            }
            this.offlineMessage = data.getObject("offline");
            this.handler = new Handler(Looper.getMainLooper());
        }

        private void stop() {
            Logger.debugObject("CountDownHandler moment message " +
                    "is destroy");
            handler.removeCallbacks(ticker);
        }

        private void start() {
            Logger.debugObject("CountDownHandler moment message " +
                    "is start");
            handler.postDelayed(ticker, 5000);
        }

        /**
         * Matches the window (moment - 5, moment]; SparseArray keys iterate in ascending order and
         * the first match wins. Example: moments 60 and 300 with remaining 58 gives 60, remaining
         * 100 gives -1, and remaining 0 or less gives 0. Because remaining drops by exactly 5 per
         * tick, at most one tick lands in each window.
         */
        int findMoment(int remaining, SparseArray<JSONObject> messages) {
            if (remaining > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    int moment = messages.keyAt(i);
                    if (remaining > moment - 5 &&
                            remaining <= moment) {
                        return moment;
                    }
                }
            } else {
                return 0;
            }
            return -1;
        }

        private boolean hasRemaining() {
            // A non-positive starting value leaves the task unstarted.
            return remaining > 0;
        }
    }
}
