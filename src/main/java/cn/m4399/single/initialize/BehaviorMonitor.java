/*
 * Runs two repeating tasks on the main looper. A watcher adds its interval to a seconds counter
 * while the app is active, and a heartbeat posts that count and resets it. Both runnables touch
 * playSeconds only on the main thread. Each call to start adds another pair of loops.
 */
package cn.m4399.single.initialize;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.single.PopupController;
import cn.m4399.single.PopupData;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.App;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResponse;

/**
 * Counts the seconds the game is in the foreground (watcher) and sends them with the signed-in
 * user in a heartbeat; each answer goes to the anti-addiction popups.
 */
class BehaviorMonitor {
    static final String HEARTBEAT_URL = "https://m.api.example/openapiv2/heartbeat.html";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds of active play since the last heartbeat that was sent; beat reads it and sets it to
     * zero.
     */
    private int playSeconds;

    void start(final int heartbeatInterval, final int watcherInterval) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App.getAppState() == App.APP_STATE.ACTIVE) {
                    // The whole interval is added when the app is active at the tick, so play is
                    // counted in steps: with 10 s ticks, 35 active seconds count as 30.
                    playSeconds += watcherInterval;
                }
                handler.postDelayed(this, watcherInterval * 1000L);
            }
        }, watcherInterval * 1000L);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first beat runs at once because it is posted without a delay, and later ones
                // run every heartbeatInterval seconds.
                beat();
                handler.postDelayed(this, heartbeatInterval * 1000L);
            }
        });
    }

    private void beat() {
        DeviceInfo core = DeviceInfo.getInstance();
        UserModel user = core.getUser();
        // Without a signed-in user the counter is kept, so those seconds go out with the first
        // beat after sign-in.
        if (!user.isLogin()) {
            return;
        }
        String played = String.valueOf(playSeconds);
        // The counter is reset before the request is answered, so seconds sent in a request that
        // fails are not sent again.
        playSeconds = 0;
        HttpClient.newRequest().url(HEARTBEAT_URL)
                .param("device", core.getDevice())
                .param("uid", user.uid)
                .param("state", user.state)
                .param("play_time", played)
                .expect(JsonResponse.class)
                .execute(new ResultCallback<JsonResponse>() {
                    @Override
                    public void onFinished(AlResult<JsonResponse> result) {
                        if (result.isSuccess()) {
                            PopupController.getInstance().update(new PopupData(result.getData().getJson()));
                        }
                    }
                });
    }
}
