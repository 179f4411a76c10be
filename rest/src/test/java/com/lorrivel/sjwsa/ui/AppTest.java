package com.lorrivel.sjwsa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.lorrivel.sjwsa.ui.SjwsaRun.onFxThread;
import static com.lorrivel.sjwsa.ui.SjwsaRun.xdotool;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.ServiceController;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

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

    @BeforeAll
    static void startApp() throws Exception {
        keyGenerationProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        httpsPort = SjwsaRun.freePort();
        SjwsaRun.start("httpsPort=" + httpsPort, "keyGenerationProxy=http://localhost:" + keyGenerationProxy.getLocalPort() + "/");
    }

    private static JsonObject get(String aPath) throws Exception {
        HttpURLConnection c = SjwsaRun.call(httpsPort, aPath, null);
        assertEquals(200, c.getResponseCode());
        return SjwsaRun.json(c);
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
        Process second = SjwsaRun.startProcess("httpsPort=" + SjwsaRun.freePort());
        try {
            String[] windows = xdotool("search", "--sync", "--onlyvisible", "--pid", String.valueOf(second.pid())).split("\\s+");
            assertEquals(1, windows.length);
            assertEquals(UiHelper.getApplicationTitle(), xdotool("getwindowname", windows[0]));
            xdotool("windowfocus", "--sync", windows[0], "key", "Return");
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
