/*
 * Runs UpgradeChecker and FileDownloadTask against APKs written into a directory that the server
 * started by StandIn serves under the upgrade path. The app's sourceDir points at a local
 * "installed" APK. setUp builds two 200000-byte APKs that differ in only 200 bytes, so a test can
 * serve a full file or let the checker fetch a patch. Downloads land under cacheDir/m4399SDK. The
 * tests show that serving pkg_2.apk leads to an upgrade offer, while pkg_1.apk alone does not.
 * Completion is detected by polling: the AsyncTask pool draining, the dialog button's text
 * changing, or an activity being started.
 */
package cn.m4399.single.upgrade;

import static cn.m4399.single.CoreTests.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import cn.m4399.single.CoreTests;
import cn.m4399.single.DigestUtils;
import cn.m4399.single.FileDownloadTask;
import cn.m4399.single.support.ProgressListener;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String FILES = "https://m.4399api.com/upgrade/";
    /**
     * Defaults to target/upgrade, the same base directory StandIn passes to the server, so the
     * server sees what serve writes.
     */
    private final File served = new File(System.getProperty("standin.dir", "target"), "upgrade");
    private Application app;
    private String pkg;
    private byte[] oldApk;
    private byte[] newApk;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // The core is started for game key "upgrade-game" before any check runs.
        CoreTests.startCore(Robolectric.buildActivity(Activity.class).setup().get(), "upgrade-game");
        Field roots = FileProvider.class.getDeclaredField("sCache"); // holds an earlier test's directories
        // The field is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Class.forName("cn.m4399.single.initialize.SdkInitializer"); // loads the native library
        oldApk = new byte[200000];
        // The fixed seed 7 makes the bytes, their md5 and the patch size the same on every run.
        new Random(7).nextBytes(oldApk);
        newApk = oldApk.clone();
        // Bytes 5000 to 5199 become 1: a 200-byte change in 200000 bytes, so a patch should be far
        // smaller than the full APK.
        Arrays.fill(newApk, 5000, 5200, (byte) 1);
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), oldApk);
        // With sourceDir pointing here, the upgrade code sees oldApk as the installed package.
        app.getApplicationInfo().sourceDir = installed.getPath();
        // Files served by an earlier test are removed, so a leftover pkg_2.apk cannot trigger an
        // offer.
        if (served.isDirectory()) {
            for (File f : served.listFiles()) {
                f.delete();
            }
        }
        served.mkdirs();
    }

    private void serve(String name, byte[] data) throws Exception {
        Files.write(new File(served, name).toPath(), data);
    }

    private static boolean tasksDone() {
        // Done means no running task and nothing queued; the cast holds for the pool Robolectric's
        // AsyncTask uses here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    private File work(String name) {
        return new File(app.getCacheDir(), "m4399SDK/" + name);
    }

    private static String md5(byte[] data) throws Exception {
        // DigestUtils works on files, so the bytes go through a temporary file.
        File f = File.createTempFile("md5", null);
        Files.write(f.toPath(), data);
        return DigestUtils.computeFileMd5(f);
    }

    /** Runs the check, expects the dialog, starts the download and waits for "install now". */
    private TextView downloadThroughDialog() throws Exception {
        UpgradeChecker.check();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog && dialog.isShowing());
        final TextView positive = dialog.findViewById(R.id.m4399single_id_tv_positive);
        // The positive button starts the download.
        positive.performClick();
        final String installNow = app.getString(R.string.m4399single_upd_install_now);
        // The button's text switching to "install now" marks the download as complete;
        // contentEquals accepts the CharSequence from getText.
        await(() -> installNow.contentEquals(positive.getText()));
        assertEquals(installNow, positive.getText().toString());
        return positive;
    }

    private void assertInstallStarted() throws Exception {
        // Installation is seen as an ACTION_VIEW intent with the APK MIME type.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upToDateShowsNothingAndAnUpgradeIsDownloadedCheckedAndInstalled() throws Exception {
        // With only pkg_1.apk served, the check must end without any dialog.
        serve(pkg + "_1.apk", newApk);
        UpgradeChecker.check();
        // There is no dialog to wait for, so the test waits for the AsyncTask pool to drain
        // instead.
        await(UpgradeTest::tasksDone);
        assertNull(ShadowDialog.getLatestDialog());

        serve(pkg + "_2.apk", newApk);
        TextView positive = downloadThroughDialog();
        // With no pkg_1.apk matching the installed bytes, the full APK was downloaded and matches
        // newApk exactly.
        assertEquals(md5(newApk), DigestUtils.computeFileMd5(work(pkg + ".apk")));
        positive.performClick();
        assertInstallStarted();
    }

    @Test
    public void patchIsMergedIntoOfferedApkThenInstalled() throws Exception {
        // pkg_1.apk holds the installed bytes and pkg_2.apk the new ones, which leads the checker
        // to download a patch.
        serve(pkg + "_1.apk", oldApk);
        serve(pkg + "_2.apk", newApk);
        TextView positive = downloadThroughDialog();
        long patch = work(pkg + ".apk.patch").length();
        // After the download only the patch exists, non-empty and smaller than the APK; the merged
        // APK is not built yet.
        assertTrue(patch > 0 && patch < newApk.length && !work(pkg + ".apk").exists());
        positive.performClick();
        assertInstallStarted();
        // Clicking install merges the patch with the installed APK, and the merged file must equal
        // newApk.
        assertEquals(md5(newApk), DigestUtils.computeFileMd5(work(pkg + ".apk")));
    }

    private int download(String url, File target, String... md5) throws Exception {
        // MIN_VALUE marks "not finished", since codes such as 0 and 3 are real outcomes; the array
        // lets the callback write it.
        final int[] state = {Integer.MIN_VALUE};
        // Task parameters are the URL, then the target path, then any expected md5 values.
        String[] params = new String[2 + md5.length];
        params[0] = url;
        params[1] = target.getPath();
        System.arraycopy(md5, 0, params, 2, md5.length);
        new FileDownloadTask(new ProgressListener<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long... values) {
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                state[0] = code;
            }
        }).execute(params);
        await(() -> state[0] != Integer.MIN_VALUE);
        return state[0];
    }

    @Test
    public void corruptDownloadIsReportedAsFailed() throws Exception {
        serve(pkg + "_2.apk", newApk);
        File target = new File(app.getCacheDir(), "corrupt.apk");
        // The expected md5 is that of oldApk while newApk is served, so the task reports code 3
        // and removes the target.
        assertEquals(3, download(FILES + pkg + "_2.apk", target, md5(oldApk)));
        assertFalse(target.exists());
    }

    @Test
    public void resumedDownloadAppendsOnlyTheMissingRange() throws Exception {
        serve(pkg + "_2.apk", newApk);
        File target = new File(app.getCacheDir(), "part.apk");
        // A 70000-byte prefix is already on disk; the final file equals newApk only if the
        // download resumed from byte 70000.
        Files.write(target.toPath(), Arrays.copyOf(newApk, 70000));
        assertEquals(0, download(FILES + pkg + "_2.apk", target));
        assertArrayEquals(newApk, Files.readAllBytes(target.toPath()));

        // A server that ignores the range answers with the whole file: it is not appended.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/full.apk", ex -> {
            // HEAD answers headers only; length -1 tells HttpServer to send no body.
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.getResponseHeaders().set("Content-Length", String.valueOf(newApk.length));
            // Always 200 with the full length, never a partial response, whatever Range asks for.
            ex.sendResponseHeaders(200, head ? -1 : newApk.length);
            if (!head) {
                ex.getResponseBody().write(newApk);
            }
            ex.close();
        });
        server.start();
        try {
            // The partial file is written again; ending at exactly newApk means the full body
            // replaced it rather than being appended.
            Files.write(target.toPath(), Arrays.copyOf(newApk, 70000));
            // The server is bound to loopback on port 0, so the real port is read back from
            // getAddress.
            assertEquals(0, download("http://" + server.getAddress().getAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/full.apk", target));
            assertArrayEquals(newApk, Files.readAllBytes(target.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
