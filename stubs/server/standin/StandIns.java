/*
 * Stand-in servers for this machine: starts the app-server stand-in (AppServer), the Parse-server
 * stand-in (ParseServer) and the YouTube Data API stand-in (YouTubeServer) on 127.0.0.1, at the
 * ports that src/main/res/values/settings.xml points the app at. Used by the tests and the start;
 * `main` runs them alone.
 */
package standin;

import java.io.IOException;
import java.net.BindException;

public final class StandIns {
    public static final int APP_PORT = 18080;
    public static final int PARSE_PORT = 18081;
    public static final int YOUTUBE_PORT = 18082;

    private static boolean started;

    private StandIns() {
    }

    /** Starts every stand-in once; a port already taken by this JVM's other class loader counts as started. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        try {
            AppServer.start(APP_PORT);
            ParseServer.start(PARSE_PORT);
            YouTubeServer.start(YOUTUBE_PORT);
        } catch (BindException alreadyRunning) {
            // started by another class loader (Robolectric sandbox) in this JVM
        }
        started = true;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-ins listening on 127.0.0.1:" + APP_PORT + ", " + PARSE_PORT + ", " + YOUTUBE_PORT);
    }
}
