/*
 * Checks the crash reporter end to end. Reporter.init wraps the default uncaught-exception
 * handler, and each throwable is still passed on to the handler that was installed before. A
 * throwable whose stack has no frame in the given package leaves nothing on disk. One raised from
 * SDK code is written as a file under the exception folder. A second init, as at the next app
 * start, is expected to post that file and delete it. The real default handler is restored in
 * finally, so later tests in the same JVM keep it.
 */
package cn.m4399.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private static final String URL = "https://report.example/openapiv2/report-index.html";

    @Test
    public void sdkCrashIsKeptHandedOnAndPostedAtNextStart() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Sdk.init(new Sdk.Builder().setContext(app).setDataDir(app.getFilesDir().getPath()).setDebug(true));
        File dir = new File(app.getFilesDir(), "exception");
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before Reporter.init so the reporter sees it as the handler to chain to. The
        // one-slot array lets the lambda record the last throwable while staying effectively
        // final.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            Reporter.init(dir.getPath(), "cn.m4399.single", URL, new ReportBuilder().key("app_game_key").value("g1"));

            Throwable foreign = new IllegalStateException("not ours");
            // The replaced stack has no frame under cn.m4399.single, so this counts as a game
            // crash.
            foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.game.Main", "run", "Main.java", 1)});
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), foreign);
            assertSame(foreign, handedOn[0]);
            // A null listing means the exception folder was never even created.
            assertNull(dir.list());

            // This keeps the stack it was created with, whose frames lie in this test class under
            // cn.m4399.single, so it counts as an SDK crash.
            Throwable ours = new IllegalStateException("sdk crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ours);
            assertSame(ours, handedOn[0]);
            File[] reports = dir.listFiles();
            assertEquals(1, reports.length);
            assertTrue(FileUtil.readString(reports[0].getPath()).contains("sdk crash"));

            // Stands in for the next process start. Posting happens in the background, so the test
            // polls until the kept file is gone.
            Reporter.init(dir.getPath(), "cn.m4399.single", URL, new ReportBuilder().key("app_game_key").value("g1"));
            CoreTests.await(() -> !reports[0].exists());
            // The folder exists by now, created at the second crash, so the listing is empty
            // rather than null.
            assertEquals(0, dir.list().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
