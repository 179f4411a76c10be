/*
 * Runs a dispatcher program as a separate JVM process for tests and talks to it over HTTP on
 * localhost. start picks a free port, launches the jar named by the dispatcher.jar system
 * property, and polls /sessions until the process answers. restarted kills the process and
 * relaunches it on the same port, so a client keeps its socket URL. request and needClose post
 * JSON to the process, reply polls /replies for one dataId, and close destroys the process. Every
 * call goes through http, which posts when given a body and sends a plain GET otherwise.
 */
package com.jalrero.cloud.barscryptor.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;

/**
 * The dispatcher stand-in (stubs/dispatcher) as the tests run it: its program on a free port of
 * this machine, handed requests and read back over HTTP as the README says.
 */
final class Dispatcher implements AutoCloseable {
    /**
     * One shared mapper both serializes outgoing requests and parses every HTTP answer.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Process process;
    private final int port;

    private Dispatcher(int port) throws Exception {
        this.port = port;
        // Uses the java launcher of the JVM running the tests. Standard output and error are
        // merged into dispatcher.log in the working directory, which each new process overwrites.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("dispatcher.jar"), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("dispatcher.log")).start();
    }

    /** Starts the stand-in and waits until it answers. */
    static Dispatcher start() throws Exception {
        int port;
        // Binding port 0 makes the operating system pick a free port. The socket is closed again
        // before the child starts so that the child can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        return started(new Dispatcher(port));
    }

    /** Stops the stand-in and starts it again on the same port, as a short outage of the server. */
    Dispatcher restarted() throws Exception {
        // waitFor lets the old process release the port before the new one tries to bind it.
        process.destroy();
        process.waitFor();
        return started(new Dispatcher(port));
    }

    /**
     * Polls /sessions every 200 ms and returns the dispatcher on the first success. After 60 s, or
     * as soon as the process has exited, it rethrows the last failure. For example, a process that
     * dies at once is reported at the next failed poll rather than after the full minute.
     */
    private static Dispatcher started(Dispatcher dispatcher) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                dispatcher.sessions();
                return dispatcher;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end || !dispatcher.process.isAlive()) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The STOMP endpoint, for the client's dispatcher.socket-url. */
    String socketUrl() {
        return "ws://localhost:" + port + "/message";
    }

    void request(SignDataInfo request) throws Exception {
        http("/request", JSON.writeValueAsBytes(request));
    }

    void needClose() throws Exception {
        // An empty but non-null body still makes http send a POST.
        http("/close", new byte[0]);
    }

    JsonNode sessions() throws Exception {
        // A null body makes this a GET; started also uses this call as its readiness probe.
        return JSON.readTree(http("/sessions", null));
    }

    /** Waits for the reply to the request dataId; answers it as the client sent it. */
    SignDataInfo reply(String dataId) throws Exception {
        // Polls every 100 ms for up to 90 s. Each pass reads the whole /replies array and matches
        // signDataInfo.dataId. An AssertionError on timeout makes the calling test fail.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            for (JsonNode reply : JSON.readTree(http("/replies", null))) {
                if (dataId.equals(reply.get("signDataInfo").get("dataId").asText())) {
                    return JSON.treeToValue(reply.get("signDataInfo"), SignDataInfo.class);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No reply to " + dataId);
    }

    /**
     * A non-null body turns on output, so HttpURLConnection sends a POST with a JSON content type;
     * otherwise it sends a GET. getInputStream throws when the connection is refused or the status
     * is an error, and started relies on that to keep retrying.
     */
    private byte[] http(String path, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
        }
        try (InputStream is = conn.getInputStream()) {
            return is.readAllBytes();
        }
    }

    @Override
    public void close() {
        // Destroys the process without waiting for it to exit.
        process.destroy();
    }
}
