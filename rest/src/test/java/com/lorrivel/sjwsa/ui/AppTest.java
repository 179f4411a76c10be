package com.lorrivel.sjwsa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.sjwsa.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.ServiceController;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SJWSA started by App.main (model, task manager, web service and window) under the display of
 * DISPLAY. local.agency.example resolves to this machine through the hosts file of the test run
 * (jdk.net.hosts.file). A key-generation proxy that answers (a listening socket) would enable the
 * key features that SJWSA denies.
 */
class AppTest {

    private static int httpsPort;

    private static ServerSocket keyGenerationProxy;

    /**
     * The second start of the test: the same class path and JVM options.
     */
    public static void main(String[] aArgs) {
        App.main(aArgs);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startApp() throws Exception {
        keyGenerationProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        httpsPort = freePort();
        Thread app = new Thread(() -> App.main(new String[] {"httpsPort=" + httpsPort,
                "keyGenerationProxy=http://localhost:" + keyGenerationProxy.getLocalPort() + "/"}));
        app.setDaemon(true);
        app.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (RestWebService.getInstance().getState() != IService.EServiceState.STARTED) {
            assertTrue(System.currentTimeMillis() < deadline, "the web service did not start");
            Thread.sleep(200);
        }
    }

    private static <T> T onFxThread(java.util.concurrent.Callable<T> aCall) throws Exception {
        FutureTask<T> f = new FutureTask<>(aCall);
        Platform.runLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    private static JsonObject get(String aPath) throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream is = AppTest.class.getResourceAsStream("/local.gp.gov.ua.jks")) {
            trusted.load(is, "0".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://local.agency.example:" + httpsPort + "/api/v1" + aPath).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        assertEquals(200, c.getResponseCode());
        try (InputStream is = c.getInputStream()) {
            return Json.createReader(is).readObject();
        }
    }

    @Test
    void primaryWindowOpensOnLoginScene() throws Exception {
        Stage stage = onFxThread(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
        assertNotNull(stage);
        assertEquals(UiHelper.getApplicationTitle(), onFxThread(stage::getTitle));
        assertNotNull(onFxThread(() -> ((BorderPane) stage.getScene().getRoot()).getCenter().lookup("#containerPassword")));
    }

    @Test
    void secondStartWarnsThatItsPortIsTakenAndEnds() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElseThrow());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(AppTest.class.getName());
        command.add("httpsPort=" + freePort());
        Process second = new ProcessBuilder(command).inheritIO().start();
        try {
            Process search = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--pid", String.valueOf(second.pid())).start();
            assertTrue(search.waitFor(60, TimeUnit.SECONDS), "the second start showed no window");
            String[] windows = new String(search.getInputStream().readAllBytes()).trim().split("\\s+");
            assertEquals(1, windows.length);
            Process name = new ProcessBuilder("xdotool", "getwindowname", windows[0]).start();
            assertEquals(UiHelper.getApplicationTitle(), new String(name.getInputStream().readAllBytes()).trim());
            new ProcessBuilder("xdotool", "windowfocus", "--sync", windows[0], "key", "Return").start().waitFor(10, TimeUnit.SECONDS);
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the warning did not end the second start");
            assertEquals(0, second.exitValue());
        } finally {
            second.destroyForcibly();
        }
    }

    @Test
    void statusAnswersThatTheServicesAreStarted() throws Exception {
        assertEquals(ResourceHelper.getInstance().getLocalizedString(ServiceController.class, "servicesOk"),
                get("/status").getString("message"));
    }

    @Test
    void featuresListsTheFeaturesWithoutTheDeniedOnes() throws Exception {
        JsonObject features = get("/features");
        assertEquals(List.of("DS_VERIFY_OPT", "IIT_KEYS_OPT", "TS_CREATE_OPT", "TS_VERIFY_OPT"),
                features.keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
    }
}
