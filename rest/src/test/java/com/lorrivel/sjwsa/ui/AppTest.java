/*
 * Checks the running application from inside its own JVM: one start for the class through
 * RunningSjwsa, then the JavaFX primary window, the /status and /features answers, and a second
 * process started on another port. Window state is read on the FX thread through
 * RunningSjwsa.onFxThread, and HTTP answers pass through get, which requires status 200.
 */
package com.lorrivel.sjwsa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.ServiceController;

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
 * DISPLAY (RunningSjwsa). local.agency.example resolves to this machine through the hosts file of
 * the test run (jdk.net.hosts.file).
 */
class AppTest {

    @BeforeAll
    static void startApp() throws Exception {
        RunningSjwsa.start();
    }

    /**
     * Fails the calling test unless the answer is 200, so each test reads only the JSON of a
     * successful answer.
     */
    private static JsonObject get(String aPath) throws Exception {
        RunningSjwsa.Answer answer = RunningSjwsa.get(aPath);
        assertEquals(200, answer.status());
        return answer.json();
    }

    @Test
    void primaryWindowOpensOnLoginScene() throws Exception {
        // JavaFX windows are read on the FX thread; the first showing window is taken as the
        // primary stage, and null here makes the next assertion fail rather than throw.
        Stage stage = RunningSjwsa.onFxThread(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
        assertNotNull(stage);
        assertEquals(UiHelper.getApplicationTitle(), RunningSjwsa.onFxThread(stage::getTitle));
        // The login scene is recognized by a node with id containerPassword inside the center of
        // the root; the cast fails if the root is not a BorderPane.
        assertNotNull(RunningSjwsa.onFxThread(() -> ((BorderPane) stage.getScene().getRoot()).getCenter().lookup("#containerPassword")));
    }

    @Test
    void secondStartWarnsThatItsPortIsTakenAndEnds() throws Exception {
        // The second process gets a fresh free HTTPS port; the test expects it to show exactly one
        // window with the application title, then exit with 0 once Return dismisses it.
        Process second = RunningSjwsa.startProcess("httpsPort=" + RunningSjwsa.freePort());
        try {
            String[] windows = RunningSjwsa.xdotool("search", "--sync", "--onlyvisible", "--pid", String.valueOf(second.pid())).split("\\s+");
            assertEquals(1, windows.length);
            assertEquals(UiHelper.getApplicationTitle(), RunningSjwsa.xdotool("getwindowname", windows[0]));
            RunningSjwsa.xdotool("windowfocus", "--sync", windows[0], "key", "Return");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the warning did not end the second start");
            assertEquals(0, second.exitValue());
        } finally {
            // Runs even after a failed assertion, so a process still waiting on its warning does
            // not outlive the test.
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
        // Keys are sorted before comparing, so the JSON object's key order does not matter;
        // DS_CREATE_OPT is not in the expected list.
        assertEquals(List.of("DS_VERIFY_OPT", "IIT_KEYS_OPT", "TS_CREATE_OPT", "TS_VERIFY_OPT"),
                features.keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
    }
}
