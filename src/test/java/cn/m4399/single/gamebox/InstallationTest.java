/*
 * Walks the game-box installation state through its stages. It starts at ToTriggered after
 * start-up, becomes Downloading once the guide's positive button is pressed, and becomes Ready
 * when the download reports success and the APK file exists. It reaches Installed once the box
 * package appears in the package manager. The test plays the download side itself: it marks the
 * shadow request successful, writes a small file where the download lands, and delivers the
 * completion broadcast by hand.
 */
package cn.m4399.single.gamebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;

import cn.m4399.single.CoreTests;
import cn.m4399.single.DigestUtils;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
    @Test
    public void theGameBoxGoesFromDownloadToInstalled() throws Exception {
        StandIn.start();
        // The download target lies in external storage, which must count as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device: the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreTests.startCore(activity, "box-game");
        assertEquals(Installation.State.ToTriggered, Installation.getState());

        GameBoxGuide.show(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399single_id_tv_positive).performClick();
        assertEquals(Installation.State.Downloading, Installation.getState());

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unfiltered query; the first row is the guide's request, the only one enqueued in this
        // test.
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(manager))
                .getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        cursor.close();
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file name is the MD5 of "/gamebox.apk" plus ".apk" in the public Downloads folder,
        // where Installation is expected to look.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DigestUtils.md5("/gamebox.apk") + ".apk");
        apk.getParentFile().mkdirs();
        // Three bytes are enough to reach Ready; no real APK is needed.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // The receiver is called directly instead of sending a system broadcast.
        new Installation.DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals(Installation.State.Ready, Installation.getState());

        // In the Ready state the guide starts the installer instead of a dialog: an ACTION_VIEW
        // intent with the APK MIME type.
        GameBoxGuide.show(activity);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        PackageInfo box = new PackageInfo();
        box.packageName = GameBoxLauncher.PACKAGE;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = GameBoxLauncher.PACKAGE;
        // Adding a package named GameBoxLauncher.PACKAGE is expected to move the state to
        // Installed as soon as it is read.
        shadowOf(app.getPackageManager()).installPackage(box);
        assertEquals(Installation.State.Installed, Installation.getState());
    }
}
