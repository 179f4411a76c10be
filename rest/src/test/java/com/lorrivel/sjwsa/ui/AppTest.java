package com.lorrivel.sjwsa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.ServiceController;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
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

    /**
     * The second start of the test: the same class path and JVM options.
     */
    public static void main(String[] aArgs) {
        App.main(aArgs);
    }

    @BeforeAll
    static void startApp() throws Exception {
        RunningSjwsa.start();
    }

    private static JsonObject get(String aPath) throws Exception {
        RunningSjwsa.Answer answer = RunningSjwsa.get(aPath);
        assertEquals(200, answer.status());
        return answer.json();
    }

    @Test
    void primaryWindowOpensOnLoginScene() throws Exception {
        Stage stage = RunningSjwsa.onFxThread(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
        assertNotNull(stage);
        assertEquals(UiHelper.getApplicationTitle(), RunningSjwsa.onFxThread(stage::getTitle));
        assertNotNull(RunningSjwsa.onFxThread(() -> ((BorderPane) stage.getScene().getRoot()).getCenter().lookup("#containerPassword")));
    }

    @Test
    void secondStartWarnsThatItsPortIsTakenAndEnds() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElseThrow());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(AppTest.class.getName());
        command.add("httpsPort=" + RunningSjwsa.freePort());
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
