package hamburg.appbase.datingmessenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts stubs/server (the stand-in for the app's server) once per test JVM on a free port of this
 * machine, and points the app's server setting (the system property "server") at it.
 */
public final class StubServer {
    private static String url;

    public static synchronized String start() throws Exception {
        if (url != null) {
            return url;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", "server.js", "--seed-users")
                .directory(new File("stubs/server")).redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        builder.environment().put("SEED_USERS", System.getProperty("seedUsers", "1"));   // more: a test's own setting
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening on")) {
            System.out.println("[server] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stub server did not start");
        }
        Thread pump = new Thread(() -> out.lines().forEach(l -> System.out.println("[server] " + l)));
        pump.setDaemon(true);
        pump.start();
        url = "http://127.0.0.1:" + port;
        System.setProperty("server", url);
        return url;
    }
}
