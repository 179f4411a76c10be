/*
 * Closes the application's window in a separate process and checks the confirmation both ways.
 * Dismissing it must leave the process alive and still answering /status. Confirming it must end
 * the process with exit code 0 and log the three services stopping. windows lists the process's
 * visible X windows by pid, closeRequest presses Escape on the first and polls for the expected
 * count, and isServing probes /status on that process's own port.
 */
package com.lorrivel.sjwsa.ui;

import static com.lorrivel.sjwsa.ui.RunningSjwsa.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.model.SjwsaModelService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Closing SJWSA's window: App.main in a second process (closing ends its JVM), driven with xdotool.
 * The login scene's Cancel button (Escape) asks the window to close, as the window's close button
 * does.
 */
class CloseConfirmationTest {

    private static String[] windows(Process aApp) throws Exception {
        // With --sync, xdotool waits until at least one matching window exists, so index 0 is
        // present for callers.
        return xdotool("search", "--sync", "--onlyvisible", "--pid", String.valueOf(aApp.pid())).split("\\s+");
    }

    private static String[] closeRequest(Process aApp, int aWindows) throws Exception {
        xdotool("windowfocus", "--sync", windows(aApp)[0], "key", "Escape");
        // Polls every 200 ms for up to 30 s; with aWindows of 2 it waits until the confirmation
        // appears beside the main window.
        long deadline = System.currentTimeMillis() + 30_000;
        while (windows(aApp).length != aWindows) {
            assertTrue(System.currentTimeMillis() < deadline, "no confirmation");
            Thread.sleep(200);
        }
        return windows(aApp);
    }

    @Test
    void closingAsksAndStopsTheWebServiceTheTaskManagerAndTheModel() throws Exception {
        // The language the second process starts with: its log is in English.
        SjwsaModelService.getInstance1().getUserPreferencesNode().put("language", "en");
        // flush writes the preference to its backing store, so the new JVM starts in English,
        // which the log assertions below depend on.
        SjwsaModelService.getInstance1().getUserPreferencesNode().flush();
        int httpsPort = RunningSjwsa.freePort();
        Process app = RunningSjwsa.startProcess("httpsPort=" + httpsPort);
        try {
            windows(app);
            long deadline = System.currentTimeMillis() + 60_000;
            // Waits up to 60 s, checking every 500 ms, so that the stop of a running web service
            // can be checked later.
            while (!isServing(httpsPort)) {
                assertTrue(System.currentTimeMillis() < deadline, "the web service did not start");
                Thread.sleep(500);
            }
            String[] asked = closeRequest(app, 2);
            // The second window found is taken as the dialog; Escape dismisses it, and after 2 s
            // the process must still run and serve.
            xdotool("windowfocus", "--sync", asked[1], "key", "Escape");
            Thread.sleep(2000);
            assertTrue(app.isAlive());
            assertTrue(isServing(httpsPort));

            asked = closeRequest(app, 2);
            // Space presses the dialog's focused button, which the test expects to confirm the
            // close.
            xdotool("windowfocus", "--sync", asked[1], "key", "space");
            assertTrue(app.waitFor(30, TimeUnit.SECONDS), "the window did not close");
            assertEquals(0, app.exitValue());
            Path log = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa", "service-" + app.pid() + ".log");
            // The message starts 14 characters after the marker's index, the length of " INFO
            // sjwsa - " (1 + 4 + 1 + 5 + 1 + 1 + 1).
            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8).stream().filter(l -> l.contains(" INFO sjwsa - "))
                    .map(l -> l.substring(l.indexOf(" INFO sjwsa - ") + 14)).collect(Collectors.toList());
            String stopped = ResourceBundle.getBundle("lang/messages", Locale.ENGLISH).getString("AService.stopped");
            // The last three INFO lines must be the stops in this order: web service, then task
            // manager, then model service.
            assertEquals(List.of("webService " + stopped, "taskManager " + stopped, "modelService " + stopped),
                    lines.subList(lines.size() - 3, lines.size()));
        } finally {
            app.destroyForcibly();
        }
    }

    private static boolean isServing(int aPort) {
        try {
            return RunningSjwsa.call(aPort, "GET", "/status", null, null).status() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
