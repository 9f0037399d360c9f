package cn.m4399.single;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.HttpResponse;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash reporting: an uncaught exception whose stack passes through the sdk's package is written
 * to a file under the report directory, then handed on to the previous handler. Reports kept from
 * earlier runs are posted to the report URL at init and deleted once the server took them (code 200).
 */
public class Reporter implements Thread.UncaughtExceptionHandler {

    private final String dir;
    private final String pkgPrefix;
    private final String url;
    private final ReportBuilder builder;
    private final Thread.UncaughtExceptionHandler previous;

    private Reporter(String dir, String pkgPrefix, String url, ReportBuilder builder,
                     Thread.UncaughtExceptionHandler previous) {
        this.dir = dir;
        this.pkgPrefix = pkgPrefix;
        this.url = url;
        this.builder = builder;
        this.previous = previous;
    }

    public static void init(String dir, String pkgPrefix, String url, ReportBuilder builder) {
        Reporter reporter = new Reporter(dir, pkgPrefix, url, builder,
                Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        reporter.uploadPending();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            if (trace.toString().contains(pkgPrefix)) {
                FileUtil.writeString(dir + File.separator + "crash_" + System.currentTimeMillis() + ".log",
                        "thread: " + thread.getName() + "\n" + trace);
            }
        } catch (Throwable ignored) {
            // Saving the report must not hide the crash itself.
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    private void uploadPending() {
        File[] reports = new File(dir).listFiles();
        if (reports == null) {
            return;
        }
        for (final File report : reports) {
            String content = FileUtil.readString(report.getPath());
            if (content == null) {
                continue;
            }
            HttpClient.post().url(url)
                    .params(builder.pairs())
                    .param("content", content)
                    .execute(new ResultCallback<HttpResponse>() {
                        @Override
                        public void onFinished(AlResult<HttpResponse> result) {
                            if (result.isSuccess() && result.getCode() == 200) {
                                report.delete();
                            }
                        }
                    });
        }
    }
}
