/*
 * Robolectric tests of LogCleaner, run through LogCleanupTask on a temporary folder holding two
 * old log files and today's, each containing text that names its own file. When the channel
 * config's check accepts the report, every log but today's is deleted. When check refuses it, the
 * newer of the two old logs stays beside today's, and the JSON passed to check carries that log's
 * text under "error".
 */
package cn.m4399.single;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogCleanerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Today's file name is built in the same yyyyMMdd form with a .log suffix, and that file is
     * expected to survive in both tests.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";

    private File logs() throws Exception {
        // A fresh folder for each test, removed afterwards by the TemporaryFolder rule.
        File dir = tmp.newFolder("logs");
        for (String name : new String[]{"20200101.log", "20200102.log", today}) {
            FileWriter w = new FileWriter(new File(dir, name));
            w.write("log of " + name);
            w.close();
        }
        return dir;
    }

    private static String[] left(File dir) {
        String[] names = dir.list();
        // File.list gives no fixed order, so the names are sorted before the arrays are compared.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void acceptedReportDeletesAllButTodaysLog() throws Exception {
        StandIn.start();
        File dir = logs();
        // Here check goes through a config from ConfigProvider after StandIn.start(), and the
        // report is expected to be accepted.
        ChannelConfig config = ConfigProvider.getConfig(RuntimeEnvironment.getApplication(), "test");
        new LogCleanupTask(new LogCleaner(dir.getPath(), config)).run();
        assertArrayEquals(new String[]{today}, left(dir));
    }

    @Test
    public void refusedReportKeepsTheNewestOldLog() throws Exception {
        File dir = logs();
        final String[] sent = new String[1];
        // check is overridden to capture the JSON it receives and to refuse it.
        new LogCleanupTask(new LogCleaner(dir.getPath(), new ChannelConfig("test") {
            @Override
            public boolean check(String json) {
                sent[0] = json;
                return false;
            }
        })).run();
        assertArrayEquals(new String[]{"20200102.log", today}, left(dir));
        // The captured JSON doubles as the failure message.
        assertTrue(sent[0], sent[0].contains("\"error\":\"log of 20200102.log\""));
    }
}
