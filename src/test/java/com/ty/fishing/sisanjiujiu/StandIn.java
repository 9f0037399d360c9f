/*
 * Launches the helper HTTPS server process at most once per JVM. start is synchronized and returns
 * early if this class already launched a process or if something already accepts connections on
 * port 443 of standin.ip. Otherwise it runs StandInServer from dir/stub-server with the keystore
 * dir/standin.p12, logs to dir/standin.log, and polls the port up to 150 times at 100 ms
 * intervals.
 */
package com.ty.fishing.sisanjiujiu;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts the stand-in server (stubs/server) for the tests, once, unless one is already listening. */
public final class StandIn {
    /**
     * Kept so later calls do not launch a second process, and so the shutdown hook can stop this
     * one.
     */
    private static Process server;

    public static synchronized void start() {
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        String dir = System.getProperty("standin.dir", "target");
        if (server != null || listening(ip)) {
            return;
        }
        try {
            // The server runs on the same Java installation as the tests.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dstandin.dir=" + dir,
                    "-cp", dir + "/stub-server", "StandInServer", dir + "/standin.p12", ip)
                    .redirectErrorStream(true).redirectOutput(new File(dir, "standin.log")).start();
            // The child process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // If the port never opens, the loop simply ends after about 15 seconds and start
            // returns without error.
            for (int i = 0; i < 150 && !listening(ip); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /**
     * Any IOException, including the 300 ms connect timeout, counts as not listening.
     */
    private static boolean listening(String ip) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, 443), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
