package com.lorrivel.sjwsa.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lorrivel.sjwsa.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;

/**
 * SJWSA as the tests run it: App.main in the test's JVM (its window on the display of DISPLAY),
 * or in a second process of the same class path and JVM options; calls to its web service as
 * local.agency.example, which the tests' hosts file resolves to this machine.
 */
final class SjwsaRun {

    private SjwsaRun() {
    }

    /**
     * The entry of a second process: App.main with the arguments.
     */
    public static void main(String[] aArgs) {
        App.main(aArgs);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * App.main with the key=value arguments in this JVM; returns once its web service is started.
     */
    static void start(String... aArgs) throws Exception {
        Thread app = new Thread(() -> App.main(aArgs));
        app.setDaemon(true);
        app.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (RestWebService.getInstance().getState() != IService.EServiceState.STARTED) {
            assertTrue(System.currentTimeMillis() < deadline, "the web service did not start");
            Thread.sleep(200);
        }
    }

    /**
     * App.main with the key=value arguments in a second process.
     */
    static Process startProcess(String... aArgs) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElseThrow());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SjwsaRun.class.getName());
        command.addAll(Arrays.asList(aArgs));
        return new ProcessBuilder(command).inheritIO().start();
    }

    static <T> T onFxThread(Callable<T> aCall) throws Exception {
        FutureTask<T> f = new FutureTask<>(aCall);
        Platform.runLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * A call to the web service on this port as a web page makes it: a GET, or a POST of the JSON
     * body.
     */
    static HttpURLConnection call(int aPort, String aPath, String aJson) throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream is = SjwsaRun.class.getResourceAsStream("/local.gp.gov.ua.jks")) {
            trusted.load(is, "0".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://local.agency.example:" + aPort + "/api/v1" + aPath).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        if (aJson != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(aJson.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /**
     * The JSON answer of a call, whatever its status.
     */
    static JsonObject json(HttpURLConnection aCall) throws IOException {
        try (InputStream is = aCall.getResponseCode() < 400 ? aCall.getInputStream() : aCall.getErrorStream()) {
            return Json.createReader(is).readObject();
        }
    }

    /**
     * xdotool with the arguments; its output.
     */
    static String xdotool(String... aArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(aArgs));
        Process p = new ProcessBuilder(command).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
            fail(command + " did not end");
        }
        return new String(p.getInputStream().readAllBytes()).trim();
    }
}
