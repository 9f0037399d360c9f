/*
 * Stand-in for the upgrade server. check-upgrade.html offers the newest build held in the upgrade directory (system
 * property standin.upgrade.dir, else <standin.dir or working dir>/upgrade), whose files are named <package>_<versionCode>.apk: up to date when
 * the client's versioncode is not lower, else the full APK, plus a patch (made with Debian's xdelta3) when the
 * directory also holds the build whose MD5 the client sends as md5File. /upgrade/<file> serves the files: HEAD with
 * Content-Length, GET with Range -> 206.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

final class UpgradeEndpoints {
    static void register(HttpsServer s) {
        s.createContext("/openapiv2/check-upgrade.html", UpgradeEndpoints::check);
        s.createContext("/upgrade/", UpgradeEndpoints::file);
    }

    private static File dir() {
        return new File(System.getProperty("standin.upgrade.dir",
                System.getProperty("standin.dir", ".") + "/upgrade")).getAbsoluteFile();
    }

    private static long versionOf(File apk) {
        String n = apk.getName();
        return Long.parseLong(n.substring(n.lastIndexOf('_') + 1, n.length() - 4));
    }

    private static void check(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        long have = Long.parseLong(p.getOrDefault("versioncode", "-1"));
        File[] apks = dir().listFiles((d, n) -> n.matches(".+_\\d+\\.apk"));
        File offer = null;
        for (File f : apks == null ? new File[0] : apks) {
            if (offer == null || versionOf(f) > versionOf(offer)) {
                offer = f;
            }
        }
        if (offer == null || versionOf(offer) <= have) {
            StandInServer.json(ex, "{\"code\":10501,\"message\":\"already up to date\"}");
            return;
        }
        String name = offer.getName();
        String pkg = name.substring(0, name.lastIndexOf('_'));
        String md5 = md5(offer);
        String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/upgrade/";
        StringBuilder r = new StringBuilder("{\"code\":200,\"message\":\"upgrade\",\"result\":{\"id\":\"")
                .append(versionOf(offer)).append("\",\"version\":\"").append(versionOf(offer))
                .append("\",\"versioncode\":").append(versionOf(offer))
                .append(",\"dateline\":").append(offer.lastModified() / 1000)
                .append(",\"is_compel\":\"0\",\"applog\":\"").append(pkg).append(" ").append(versionOf(offer))
                .append("\\r\\nfrom ").append(have).append("\",\"packag\":\"").append(pkg)
                .append("\",\"md5_file\":\"").append(md5).append("\",\"size\":\"").append(offer.length())
                .append("\",\"size_byte\":").append(offer.length()).append(",\"downurl\":\"").append(base).append(name);
        for (File old : apks) {
            if (old != offer && old.getName().startsWith(pkg + "_") && md5(old).equals(p.get("md5File"))) {
                File patch = new File(dir(), "patch/" + p.get("md5File") + "-" + md5 + ".patch");
                if (patch.isFile() || xdelta(old, offer, patch)) {
                    r.append("\",\"patch\":\"").append(base).append("patch/").append(patch.getName())
                            .append("\",\"patchSize\":\"").append(patch.length()).append("\",\"patchSizeByte\":")
                            .append(patch.length()).append(",\"patchMd5\":\"").append(md5(patch));
                }
                break;
            }
        }
        StandInServer.json(ex, r.append("\"}}").toString());
    }

    private static boolean xdelta(File old, File target, File patch) throws IOException {
        patch.getParentFile().mkdirs();
        try {
            return new ProcessBuilder("xdelta3", "-e", "-f", "-s", old.getPath(), target.getPath(), patch.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static void file(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring("/upgrade/".length());
        File f = new File(dir(), rel);
        if (rel.contains("..") || !f.isFile()) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long len = f.length();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0;
        long to = len - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(ends[1]));
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        byte[] body = new byte[(int) Math.max(0, to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private static String md5(File f) throws IOException {
        return StandInServer.md5(Files.readAllBytes(f.toPath()));
    }
}
