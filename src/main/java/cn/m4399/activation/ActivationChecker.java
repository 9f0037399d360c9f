/*
 * Runs the activation check for a game: a configuration request, then a request for the CD-key
 * window, then a dialog where the player enters a key that is checked locally and then sent for
 * verification. Each request runs through Request listeners, and each retry, dialog and toast is
 * posted to the main looper of the activity held in the shared SdkContext instance. The game-box
 * id and store URL from the first step are stored in the context and read later when the player
 * taps the game-center hint. Two static counters bound how many network failures are retried
 * silently before a manual retry dialog appears. SdkUtils holds the file, hashing, resource,
 * telephony and network helpers used along the way.
 */
package cn.m4399.activation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.activation.utils.support.network.HttpError;
import cn.m4399.activation.utils.support.network.Request;
import cn.m4399.activation.view.AlertDialog;
import cn.m4399.activation.view.CheckActivationDialog;
import cn.m4399.activation.view.DownloadGBDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points and listeners for the activation flow; requestGameConfig is the first step
 * and chains into requestCdKeyWindow on success.
 */
public class ActivationChecker {
    /**
     * HTTP failures of the game-config request, counted across calls; from the third failure on, a
     * retry dialog is shown instead of an automatic retry.
     */
    public static AtomicInteger configFailCount = new AtomicInteger(0);
    /**
     * HTTP failures of the CD-key window request, counted in the same way as configFailCount.
     */
    public static AtomicInteger cdKeyFailCount = new AtomicInteger(0);

    /**
     * Posts device info, phone number and IMSI to the config endpoint. A response with code 100
     * stores the game-box id and store URL and moves on to requestCdKeyWindow; any other code
     * shows the server message as a toast. An unparsable body is retried after 3 s with no limit,
     * and HTTP errors go through configFailCount. The activity in SdkContext must be set, because
     * its main looper carries every retry.
     */
    public static void requestGameConfig(final GameConfigRetryable retryCallback) {
        final SdkContext sdkContext = SdkContext.Holder.instance;

        Request<String> req = SdkUtils.newPostRequest();
        req.url = "https://m.4399api.com/openapi/game-config.html";
        req.params.put("device", sdkContext.buildDeviceInfoJson());
        // Both helpers return an empty string when the value is unavailable, so the phone and imsi
        // params are never null.
        String mobileNum = SdkUtils.getPhoneNumber(sdkContext.context);
        req.params.put("phone", mobileNum);
        String imsi = SdkUtils.getSubscriberId(sdkContext.context);
        req.params.put("imsi", imsi);

        req.listener = new Request.Listener<String>() {
            @Override
            public void onResponse(Request request, Response<String> response) {
                try {
                    JSONObject repObject = new JSONObject(response.body);
                    int code = repObject.getInt("code");
                    String msg = repObject.getString("message");
                    // Only code 100 counts as success; the result object is read only in that
                    // case, so a failure body needs no result field.
                    boolean state = code == 100;
                    String gameBoxId = null, gameStoreUrl = null;
                    if (state) {
                        JSONObject objectResult = repObject.getJSONObject("result");
                        gameBoxId = objectResult.getString("game_box_id");
                        gameStoreUrl = objectResult.getString("game_store_url");
                    }
                    if (state) {
                        // On success the callback must be a GameConfigCallback, since the ids are
                        // written into the SdkContext it carries; another type would throw a
                        // ClassCastException that the JSONException handler does not catch.
                        GameConfigCallback configCallback = (GameConfigCallback) retryCallback;
                        SdkContext callbackContext = configCallback.sdkContext;
                        callbackContext.gameBoxId = gameBoxId;
                        callbackContext.gameStoreUrl = gameStoreUrl;
                        ActivationChecker.requestCdKeyWindow(new CdKeyWindowCallback(configCallback));
                    } else
                        Toast.makeText(sdkContext.context, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // A JSON error is not counted in configFailCount, so a body that keeps failing
                    // to parse is retried every 3 s without end.
                    new Handler(sdkContext.activity.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ActivationChecker.requestGameConfig(retryCallback);
                                }
                            }, 3000L);
                }
            }
        };
        req.errorListener = new Request.ErrorListener() {
            @Override
            public void onError(Request request, HttpError error) {
                new Handler(sdkContext.activity.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The error callback posts to the main thread first, so the count
                                // and the dialog that follows are handled there. For example, the
                                // first two failures schedule ConfigRetryRunnable 3 s later, and
                                // the third shows the dialog with a RetryClickListener.
                                configFailCount.incrementAndGet();
                                if (configFailCount.get() >= 3) {
                                    Activity activity = sdkContext.activity;
                                    AlertDialog retryDialog = new AlertDialog(activity);
                                    retryDialog.messageResId = SdkUtils.getResourceId(
                                            "m4399single_activation_check_error", "string");
                                    int buttonResId = SdkUtils.getResourceId(
                                            "m4399single_activation_check_retry", "string");
                                    RetryClickListener retryListener =
                                            new RetryClickListener(activity, retryCallback);
                                    retryDialog.buttonResId = buttonResId;
                                    retryDialog.buttonListener = retryListener;
                                    retryDialog.show();
                                } else {
                                    Activity activity = sdkContext.activity;
                                    new Handler(activity.getMainLooper()).postDelayed(
                                            new ConfigRetryRunnable(retryCallback), 3000L);
                                }
                            }
                        }
                );
            }
        };
        req.send();
    }

    /**
     * Asks the label endpoint whether the CD-key window is enabled for this device and, if so,
     * builds and shows a CheckActivationDialog with the hint, images and action from
     * ActivationInfo. Any exception while handling the response, not only a JSON one, schedules
     * another attempt after 3 s.
     */
    public static void requestCdKeyWindow(final CdKeyRetryable retryCallback) {
        final SdkContext sdkContext = SdkContext.Holder.instance;

        Request<String> req = SdkUtils.newPostRequest();
        req.url = "https://m.4399api.com/openapiv2/label-index.html";
        req.params.put("key", "sdk_cdkey_window");
        req.params.put("sdk_type", "single");
        req.params.put("state", "");
        req.params.put("device", sdkContext.buildDeviceInfoJson());

        req.listener = new Request.Listener<String>() {
            @Override
            public void onResponse(Request request, Response<String> response) {
                try {
                    JSONObject repObject = new JSONObject(response.body);
                    ActivationInfo info = ActivationInfo.fromJson(repObject);

                    // hide the dialog that is still showing
                    WeakReference<Dialog> activeDialog = SdkUtils.activeDialog;
                    // Both the reference and its referent are checked, because activeDialog starts
                    // as null and the dialog may already have been collected; clearing it keeps
                    // the next response from hiding the same dialog again.
                    if (activeDialog != null && activeDialog.get() != null) {
                        SdkUtils.activeDialog.get().hide();
                        SdkUtils.activeDialog.clear();
                    }

                    // When the window is disabled nothing is shown and the flow ends here without
                    // a message.
                    if (info.enabled) {
                        CheckActivationDialog.Builder builder = CheckActivationDialog.builder();
                        builder.activity = sdkContext.activity;
                        builder.actionType = info.actionType;
                        builder.gbtHint = info.gbtHint;
                        builder.gbtImage = info.gbtImage;
                        builder.hint = info.hint;
                        // The tap listener copies its routing fields from info now, so later
                        // changes to info do not affect it.
                        builder.listener = new GameCenterClickListener(info);
                        builder.errImage = info.errImage;
                        builder.checkListener = new CdKeyCheckListener();
                        builder.build().show();
                    }
                } catch (Exception e) {
                    new Handler(sdkContext.activity.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    requestCdKeyWindow(retryCallback);
                                }
                            }, 3000L);
                }
            }
        };
        req.errorListener = new Request.ErrorListener() {
            @Override
            public void onError(Request request, HttpError error) {
                // Unlike the config path, the count here is taken only after a 3 s delay, and a
                // silent retry waits another 3 s. For example, the first failure is counted at 3 s
                // and requestCdKeyWindow runs again about 6 s after the error.
                new Handler(sdkContext.activity.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                ActivationChecker.cdKeyFailCount.incrementAndGet();
                                if (ActivationChecker.cdKeyFailCount.get() >= 3) {
                                    Activity activity = sdkContext.activity;
                                    AlertDialog retryDialog = new AlertDialog(activity);
                                    retryDialog.messageResId = SdkUtils.getResourceId(
                                            "m4399single_activation_check_error", "string");
                                    int buttonResId = SdkUtils.getResourceId(
                                            "m4399single_activation_check_retry", "string");
                                    CdKeyRetryListener retryListener =
                                            new CdKeyRetryListener(retryDialog, activity, retryCallback);
                                    retryDialog.buttonResId = buttonResId;
                                    retryDialog.buttonListener = retryListener;
                                    retryDialog.show();
                                } else {
                                    Activity activity = sdkContext.activity;
                                    new Handler(activity.getMainLooper()).postDelayed(
                                            new ActivationRetryRunnable(retryCallback), 3000L);
                                }
                            }
                        }, 3000L);
            }
        };
        req.send();
    }

    /**
     * Handles a tap on the game-center hint: if the game-center package is installed it launches
     * the screen chosen by actionType, otherwise it shows a download dialog for the store URL.
     */
    public static class GameCenterClickListener implements DialogInterface.OnClickListener {
        public int actionType = 0, forumId = 0, postId = 0, activityId = 0;
        public String download = null, activityUrl = null;

        /**
         * All routing values are taken from ActivationInfo once, at construction.
         */
        public GameCenterClickListener(ActivationInfo ai) {
            actionType = ai.getActionType();
            forumId = ai.getForumId();
            postId = ai.getPostId();
            download = ai.getDownloadUrl();
            activityId = ai.getActivityId();
            activityUrl = ai.getActivityUrl();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final SdkContext sdkContext = SdkContext.Holder.instance;
            // 4399GB is installed or not
            boolean installGBox = false;
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // installGBox stays false and the else branch offers the download.
            try {
                PackageManager packageManager = sdkContext.context.getPackageManager();
                ApplicationInfo info = packageManager.
                        getApplicationInfo("com.m4399.gamecenter", 0);
                installGBox = info != null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // do the proper action for this hint
            if (installGBox) {
                Intent intent = null;
                try {
                    // An actionType outside 1 to 4 matches no case and the tap does nothing. Any
                    // exception thrown while starting an activity, including when no app handles
                    // the intent, is turned into the launch-error toast below.
                    switch (actionType) {
                        case 1: // Open Game Detail
                            intent = null;
                            if (actionType > 0) {
                                intent = new Intent("com.m4399.gamecenter.action.GAME_DETAILS");
                                // The game id is the gameBoxId saved by the successful config
                                // response; it is null if that step never succeeded.
                                intent.putExtra("game_id", SdkContext.Holder.instance.gameBoxId);
                                DeviceInfo.DeviceIdGenerator dig = new DeviceInfo.DeviceIdGenerator(
                                        sdkContext.activity);
                                intent.putExtra("device_id", dig.getDeviceId());
                            }
                            sdkContext.activity.startActivity(intent);
                            break;
                        case 2: // Open Post Detail
                            intent = null;
                            // When forumId and postId are both 0 the intent stays null,
                            // startActivity throws, and the catch shows the launch-error toast.
                            if ((forumId | postId) > 0) {
                                intent = new Intent("com.m4399.gamecenter.action.ROUTER");
                                intent.putExtra("routerUrl", "gamehub/post_detail");
                                intent.putExtra("intent.extra.gamehub.post.id", postId);
                                intent.putExtra("intent.extra.gamehub.forums.id", forumId);
                                intent.putExtra("intent.exta.gamehub.publish", "extra_channel");
                            }
                            sdkContext.activity.startActivity(intent);
                            break;
                        case 3: // Open Url
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The download field is used as the URL to view, so a null value makes
                            // Uri.parse throw and leads to the same toast.
                            String url = download;
                            intent.setData(Uri.parse(url));
                            sdkContext.activity.startActivity(intent);
                            break;
                        case 4: // Open Activity
                            // Builds a custom-scheme URI carrying the activity id and the
                            // URL-encoded activity URL. For example, id 12 and a URL containing an
                            // ampersand give an id=12 query value and a url value with the
                            // ampersand percent-encoded, so it cannot split the query.
                            String activityScheme = String.format(
                                    Locale.CHINA, "m4399://activityDetail?id=%d&url=%s", activityId,
                                    URLEncoder.encode(activityUrl));
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activityScheme));
                            sdkContext.activity.startActivity(intent);
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(sdkContext.context, SdkUtils.getResourceId(
                            "m4399single_activation_gb_launch_error", "string"), Toast.LENGTH_SHORT).show();
                }
            } else {
                // game center is missing, offer the download
                DownloadGBDialog downloadDialog = new DownloadGBDialog(sdkContext.activity, sdkContext.gameStoreUrl);
                downloadDialog.show();
            }
        }
    }

    /**
     * Handles the check button of CheckActivationDialog: the key must first pass the local
     * checksum, and only then is it posted to the CD-key check endpoint.
     */
    public static class CdKeyCheckListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // The dialog passed in must be a CheckActivationDialog, because the key is read from
            // its cdKeyInput field.
            CheckActivationDialog cadDialog = (CheckActivationDialog) dialog;
            String cdKey = cadDialog.cdKeyInput.getText().toString();

            if (!SdkUtils.checkCdKeyChecksum(cdKey)) {
                Toast.makeText(SdkContext.Holder.instance.context,
                        SdkUtils.getResourceId("m4399single_activation_invalid", "string"),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The same millisecond value goes into both the signature and the time param, so
                // the server can rebuild the signed string from what it receives.
                final long time = System.currentTimeMillis();
                final String timeStr = "" + time;
                // The signature is the hex MD5 of a fixed prefix followed by the cd_key and time
                // pairs in that order; changing the order or the separators gives a different
                // sign.
                final String sign = SdkUtils.md5String(
                        "YOUR_SIGN_SECRET" + "&cd_key=" + cdKey + "&time=" + time);

                final SdkContext sdkContext = SdkContext.Holder.instance;

                Request<String> req = SdkUtils.newPostRequest();
                req.url = "https://m.4399api.com/openapi/cdkey-check.html";
                req.params.put("device", sdkContext.buildDeviceInfoJson());
                req.params.put("cd_key", cdKey);
                req.params.put("time", timeStr);
                req.params.put("sign", sign);
                // Both callbacks receive this listener and the shared context; the success
                // callback also receives the dialog.
                req.listener = new CdKeyCheckCallback(this, dialog, sdkContext);
                req.errorListener = new CdKeyErrorCallback(this, sdkContext);
                req.send();
            }
        }
    }

    /**
     * Static helpers shared by the activation flow. resPackageName and appContext must be set
     * before any resource lookup, because getResourceId dereferences appContext.
     */
    public static class SdkUtils {
        public static String resPackageName;
        public static Context appContext;

        /**
         * Weak reference to the dialog currently shown, so holding it does not keep a closed
         * activity alive; requestCdKeyWindow hides and clears it before showing a new one.
         */
        public static WeakReference<Dialog> activeDialog = null;

        /**
         * Replaces the file contents with the UTF-8 bytes of the string while holding an exclusive
         * lock. Null or empty content throws IOException before the file is opened, and every
         * other failure is rethrown wrapped in IOException. The do-while(false) runs exactly once.
         */
        public static void writeFileSafely(File file, final String utf8Content) throws IOException {
            do {
                if (isNullOrEmpty(utf8Content))
                    throw new IOException("file or bytes empty");

                byte[] bytes = utf8Content.getBytes("utf-8");
                if (bytes == null)
                    throw new IOException("file or bytes empty");

                FileOutputStream writer = null;
                FileChannel channel = null;
                FileLock lock = null;
                try {
                    final boolean append = false;
                    // append is false, so opening the stream truncates any old contents before the
                    // lock is taken.
                    writer = new FileOutputStream(file, append);
                    channel = writer.getChannel();

                    // Block current thread to get the file lock exclusively.
                    lock = channel.lock();

                    ByteBuffer out = ByteBuffer.wrap(bytes);
                    // A channel write may consume only part of the buffer, so the loop repeats
                    // until every byte is written.
                    while (out.hasRemaining()) {
                        channel.write(out);
                    }

                    writer.flush();
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    // The lock is released before its channel is closed, and the stream is closed
                    // last and quietly, so a close error cannot hide the exception from the try
                    // block.
                    if (lock != null) {
                        lock.release();
                    }
                    if (channel != null) {
                        channel.close();
                    }
                    closeQuietly(writer);
                }
            } while (false);
        }

        public static boolean isNullOrEmpty(String target) {
            return target == null || target.isEmpty();
        }

        /**
         * Reads the whole file as UTF-8 under a shared lock, which lets other readers in at the
         * same time. A missing file throws IOException("not exist") and any other failure is
         * wrapped in IOException.
         */
        public static String readFileSafely(File file) throws IOException {
            do {
                String utf8Contents;
                if (!file.exists())
                    throw new IOException("not exist");

                FileInputStream reader = null;
                FileChannel channel = null;
                FileLock lock = null;
                try {
                    reader = new FileInputStream(file);
                    channel = reader.getChannel();
                    // Everyone is able to read it.

                    // shared lock
                    lock = channel.lock(0, 63, true);

                    // The shared lock covers bytes 0 through 62 only, but readChannelBytes reads
                    // the whole channel.
                    byte[] bytes = readChannelBytes(channel);
                    utf8Contents = new String(bytes, "utf-8");
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    if (lock != null) {
                        lock.release();
                    }
                    if (channel != null) {
                        channel.close();
                    }
                    closeQuietly(reader);
                }

                return utf8Contents;
            } while (false);
        }

        /**
         * Reads the channel from offset 0 into a buffer of at least 100 bytes or the channel size,
         * whichever is larger, and returns only the bytes read. For example, a 30-byte file uses a
         * 100-byte buffer and returns 30 bytes.
         */
        public static byte[] readChannelBytes(FileChannel channel) throws IOException {
            ByteArrayOutputStream outStream = null;
            try {
                outStream = new ByteArrayOutputStream();
                // The buffer does not grow: once it is full, read returns 0 and the loop stops, so
                // bytes added after size() was taken are not read.
                ByteBuffer inMem = ByteBuffer.allocate((int) Math.max(100, channel.size()));

                int totalCount = 0;
                int readOffset = 0;
                // Reading by absolute position leaves the channel position unchanged, and
                // readOffset advances by each count until read returns 0 or -1 at end of file.
                while (true) {
                    int readCount = channel.read(inMem, readOffset);
                    if (readCount > 0) {
                        totalCount += readCount;
                        readOffset += readCount;
                    } else {
                        break;
                    }
                }

                byte[] read = inMem.array();
                // Four leading zero bytes are rejected as not UTF-8 text; files shorter than four
                // bytes skip this check.
                if (totalCount >= 4 && ((read[0] & 0xFF) == 0) && ((read[1] & 0xFF) == 0)
                        && ((read[2] & 0xFF) == 0) && ((read[3] & 0xFF) == 0)) {
                    throw new IOException("read bytes not utf-8");
                }

                outStream.write(read, 0, totalCount);
                return outStream.toByteArray();
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                closeQuietly(outStream);
            }
        }

        public static void closeQuietly(Closeable close) {
            if (close != null) {
                try {
                    close.close();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Returns the lowercase hex MD5 of the UTF-8 bytes of the string, or "" for null, empty
         * input or any failure.
         */
        public static String md5String(String target) {
            String result = "";
            if (TextUtils.isEmpty(target)) {
                return result;
            }

            try {
                result = md5Hex(target.getBytes("utf-8"));
            } catch (Exception ignored) {
            }

            return result;
        }

        /**
         * Each digest byte becomes exactly two hex digits, so the 16-byte MD5 gives 32 characters;
         * null or empty data returns "" without hashing.
         */
        public static String md5Hex(final byte[] data) throws IOException {
            if (data == null || data.length == 0) {
                return "";
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] hash = digest.digest(data);
                StringBuilder hex = new StringBuilder(2 * hash.length);

                for (byte hashByte : hash) {
                    // Masking with 255 turns a signed byte into 0 to 255. Values below 16 get a
                    // leading zero, so 0x0a becomes "0a" and not "a".
                    int value = hashByte & 255;
                    if (value < 16) {
                        hex.append("0");
                    }

                    hex.append(Integer.toHexString(value));
                }

                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                Logger.error(e);
                throw new IOException("fail to md5 data");
            }
        }

        public static int getStyleResource(String name) {
            return getResourceId(name, "style");
        }

        public static int getLayoutResource(String name) {
            return getResourceId(name, "layout");
        }

        /**
         * Looks up a resource id by name and type in resPackageName; Resources.getIdentifier
         * returns 0 when nothing matches.
         */
        public static int getResourceId(String name, String type) {
            return appContext.getResources().getIdentifier(name, type, resPackageName);
        }

        public static int getIdResource(String name) {
            return getResourceId(name, "id");
        }

        public static String getStringResource(String name) {
            return appContext.getString(getResourceId(name, "string"));
        }

        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String getPhoneNumber(Context context) {
            String phoneNum = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    phoneNum = telephonyManager.getLine1Number();
                }
            } catch (Throwable ignored) {
            }

            return TextUtils.isEmpty(phoneNum) ? "" : phoneNum;
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public static String getSubscriberId(Context context) {
            String imsi = "";
            try {
                Context applicationContext = context.getApplicationContext();
                TelephonyManager tm = (TelephonyManager) applicationContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imsi = tm.getSubscriberId();
                }
                if (TextUtils.isEmpty(imsi)) {
                    imsi = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                imsi = "";
            }
            return imsi;
        }

        /**
         * Classifies the current connection as "WIFI", "2G", "3G", "4G", "5G", "" or
         * "unconnected". Wi-Fi is checked first, so a device with both Wi-Fi and mobile data
         * connected reports "WIFI"; a null context gives "", and any throwable gives
         * "unconnected".
         */
        public static String getNetworkType(Context context) {
            if (context == null) {
                return "";
            }

            try {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return "unconnected";
                }
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isAvailable()) {
                    return "unconnected";
                }

                NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null) {
                    NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                    if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                        return "WIFI";
                    }
                }

                // Mobile data counts only in the CONNECTED or CONNECTING state; otherwise the
                // method falls through to the final "unconnected".
                NetworkInfo cellularNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (cellularNetworkInfo != null) {
                    NetworkInfo.State cellularState = cellularNetworkInfo.getState();
                    if (cellularState != null && (cellularState == NetworkInfo.State.CONNECTED || cellularState == NetworkInfo.State.CONNECTING)) {
                        int networkType = cellularNetworkInfo.getSubtype();
                        // Subtype codes, some given as named constants and some as plain literals,
                        // map to generation labels.
                        switch (networkType) {
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return "4G";
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case 7:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case 11:
                                return "2G";
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case 5:
                            case 6:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case 14:
                            case 15:
                            case 12:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                return "3G";
                            case 20:
                                return "5G";
                            // An unlisted subtype is labelled "3G" only when its subtype name
                            // matches one of the three names below, ignoring case; any other name
                            // gives "".
                            default:
                                // some 3G standards are only told apart by the subtype name
                                String subStr = cellularNetworkInfo.getSubtypeName();
                                return (subStr.equalsIgnoreCase("TD-SCDMA") ||
                                        subStr.equalsIgnoreCase("WCDMA") || subStr.equalsIgnoreCase("CDMA2000")) ?
                                        "3G" : "";
                        }
                    }
                }
            } catch (Throwable ept) {
                return "unconnected";
            }

            return "unconnected";
        }

        /**
         * Builds a POST request whose response body is a string, with the headers and timeout
         * copied from the spec reached through RequestSpec.Builder; the caller sets the url,
         * params and listeners.
         */
        public static Request<String> newPostRequest() {
            RequestSpec.Builder rsBuilder = null;
            RequestSpec spec = rsBuilder.spec;
            Request<String> req = new Request<>();
            req.method = "POST";
            req.headers = spec.headers;
            req.timeout = spec.timeout;
            req.type = Request.Type.STRING;
            return req;
        }

        /**
         * Checks a CD key locally: it must have at least 10 characters, and its last character
         * must equal the first hex character of the MD5 of everything before it. For example, in a
         * 12-character key the first 11 characters are hashed and the result is compared with the
         * character at index 11.
         */
        public static boolean checkCdKeyChecksum(String keyVal) {
            boolean check = false;

            if (!SdkUtils.isNullOrEmpty(keyVal) && keyVal.length() >= 10) {
                int checksumIndex = keyVal.length() - 1;
                String code = SdkUtils.md5String(keyVal.substring(0, checksumIndex));
                char expectedChecksum = code.charAt(0);

                // The comparison is case-sensitive, and md5Hex produces lowercase digits, so an
                // uppercase final letter fails the check.
                check = keyVal.charAt(checksumIndex) == expectedChecksum;
            }

            return check;
        }
    }

    /**
     * Marker interface with no methods; the config request and its retry paths pass the callback
     * along as this type.
     */
    public interface GameConfigRetryable {
    }

    /**
     * Marker interface with no methods, passed along the CD-key window request and its retry
     * paths.
     */
    public interface CdKeyRetryable {
    }

}
