/*
 * Test helper that launches a Java source file as a child server process on a free local port and
 * exposes its base URL. The constructor blocks until the child prints its listening line, echoing
 * earlier output as it waits. After that, a daemon thread keeps echoing the rest. get() and
 * await() read text over plain HTTP GET, and close() destroys the process, so it fits
 * try-with-resources.
 */
package cn.evrorio.analysis;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/StandInServer.java as a process on a free local port, for one test class.
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    public final String url;

    public StandIn(String... appKeys) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the child
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", String.valueOf(port)));
        command.addAll(Arrays.asList(appKeys));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Stops at the first line starting with "StandInServer listening". If the stream ends
        // first, line is null and the constructor throws.
        while ((line = reader.readLine()) != null && !line.startsWith("StandInServer listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in did not start");
        }
        url = "http://127.0.0.1:" + port;
        // The same reader keeps being drained so the child's output pipe never fills and blocks
        // it; as a daemon, the thread does not keep the JVM alive.
        Thread echo = new Thread(() -> {
            try {
                for (String l; (l = reader.readLine()) != null; ) {
                    System.out.println("[stand-in] " + l);
                }
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    /** The body of GET url + path, as text. */
    public String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            // The bytes are decoded as UTF-8 only after the whole body is read, so multi-byte
            // characters split across chunks stay intact.
            return out.toString("UTF-8");
        }
    }

    /** Waits up to timeoutMs for GET path to contain text; returns the last body read. */
    public String await(String path, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String body = get(path);
        // Polls every 100 ms. After the deadline, the last body is returned even if it lacks the
        // text, so callers must still assert on it. An error status makes get() throw from
        // getInputStream.
        while (!body.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            body = get(path);
        }
        return body;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
