/*
 * Deletes older log files from a directory, keeping today's log and, depending on a checker
 * verdict, the newest earlier one. File names are sorted as strings, so names of the form
 * yyyyMMdd.log sort by date. deleteOldLogs reads the newest log that is not today's, wraps its
 * text in a small JSON object and passes that to the ChannelConfig check before deciding how many
 * files to remove. The method is synchronized, so two runs on one cleaner do not overlap.
 */
package cn.m4399.single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogCleaner {
    private File logDir = null;
    private ChannelConfig checker = null;

    public LogCleaner(String logDir, ChannelConfig checker) {
        this.logDir = new File(logDir);
        this.checker = checker;
    }

    /**
     * Builds a JSON object with type "id" and the given text under "error"; if building it throws,
     * an empty string is returned.
     */
    private static String buildErrorJson(String error) {
        String body = "";
        try {
            JSONObject json = new JSONObject();
            json.put("type", "id");
            json.put("error", error);
            body = json.toString();
        } catch (Exception ex) {
        }
        return body;
    }

    final synchronized void deleteOldLogs() throws JSONException {
        if (this.logDir != null && this.logDir.exists() && this.logDir.isDirectory()) {
            String[] names;
            int length;
            int i;
            if (this.logDir.list().length == 0) {
                return;
            }
            List<String> logNames = new ArrayList<>();

            names = this.logDir.list();
            length = names.length;

            for (i = 0; i < length; ++i) {
                logNames.add(names[i]);
            }

            Collections.sort(logNames);
            String latest = logNames.get(logNames.size() - 1);
            // deleteCount counts from the oldest end of the sorted list; every name below this
            // index is deleted at the end.
            int deleteCount = logNames.size();
            Date curDate = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

            // Today's log is kept; the newest older log is reported instead.
            if (latest.equals(dateFormat.format(curDate) + ".log")) {
                if (logNames.size() < 2) {
                    return;
                }

                latest = logNames.get(logNames.size() - 2);
                --deleteCount;
            }

            String errorJson = buildErrorJson(PathUtils.read(this.logDir.getAbsolutePath(), latest));

            // When the check returns false, the reported log is kept as well; in the three-file
            // case deleteCount becomes 1, so only the oldest file is removed. When it returns
            // true, the reported log is deleted.
            if (!this.checker.check(errorJson)) {
                --deleteCount;
            }

            for (i = 0; i < deleteCount; ++i) {
                String fileName = logNames.get(i);
                File log = new File(this.logDir, fileName);
                log.delete();
            }
        }
    }
}
