/*
 * Exercises the application's windows with a TestFX robot against the single app that
 * RunningSjwsa.start() brings up in @BeforeAll. It checks what the window shows against localized
 * texts from ResourceHelper and against what the REST API reports. All tests share that one app
 * and window, so their order is free only because each one ends on the login scene. Tests that log
 * in click the exit link at the end, and @BeforeEach waits for the CA box of the login scene
 * before the next test starts. Native file choosers are outside the JavaFX scene graph, so they
 * are driven with xdotool instead.
 */
package com.lorrivel.sjwsa.ui;

import static com.lorrivel.sjwsa.ui.RunningSjwsa.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.TestPki;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.AccessTokenController;

import java.awt.Desktop;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * SJWSA's windows, started by App.main and driven through the display of DISPLAY with TestFX's
 * robot. The CA is the CA stand-in (TestPki), whose OCSP responder knows the user's certificates;
 * SJWSA gets it as a CA configuration on the class path (caConfigList), beside the keyless one.
 */
class WindowsTest {

    /** The name of the CA setting of the CA stand-in. */
    private static String standInCa;

    /**
     * The same file as RunningSjwsa.userKeyContainer; its path is typed into the login form.
     */
    private static Path container;

    /**
     * The container's active signature certificate, read directly with TestPki so that the labels
     * of the operating scene can be checked against it.
     */
    private static CCX509CertificateInfo certificate;

    /**
     * Drives the pointer and keyboard on the display; there is one per test instance.
     */
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startApp() throws Exception {
        // Does nothing if the app already runs, so other test classes can share it.
        RunningSjwsa.start();
        container = RunningSjwsa.userKeyContainer;
        certificate = TestPki.context(TestPki.ca(), new ByteArrayContainerIO(Files.readAllBytes(container)))
                .getActiveCertificateInfo(KeyType.SIGNATURE);
        // The combo box lists CA names, so logIn picks the name of the configuration with id
        // CA_ID; orElseThrow fails setup if that configuration was not loaded.
        standInCa = ServiceManager.getModel().getCaConfigCollection().stream()
                .filter(ca -> RunningSjwsa.CA_ID.equals(ca.getId())).findFirst().orElseThrow().getName();
    }

    private static String text(Class<?> aClass, String aKey) {
        // Expected texts come from ResourceHelper rather than from literals in the test.
        return ResourceHelper.getInstance().getLocalizedString(aClass, aKey);
    }

    private static JsonObject features() throws Exception {
        // The answer holds DS_CREATE_OPT during a key session and not after it, as
        // loggingOutEndsTheKeySession checks.
        return RunningSjwsa.get("/features").json();
    }

    private String label(String aId) {
        // queryLabeled throws when no node has the id.
        return robot.lookup(aId).queryLabeled().getText();
    }

    private boolean shown(String aId) {
        // Unlike query, tryQuery gives an empty result instead of throwing, so this can be polled.
        return robot.lookup(aId).tryQuery().isPresent();
    }

    private void choose(String aComboBox, String aItem) {
        // The first click opens the box's popup; then the cell whose text equals aItem is clicked,
        // and query throws when no cell matches.
        robot.clickOn(aComboBox);
        robot.clickOn(robot.lookup(".list-view .list-cell").match((ListCell<?> c) -> aItem.equals(c.getText())).<ListCell<?>>query());
    }

    private void replaceText(String aField, String aText) {
        // Ctrl+A and Backspace empty the field before typing, so an empty aText just clears it.
        robot.clickOn(aField).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write(aText);
    }

    private DialogPane dialog() throws Exception {
        // Waits up to 30 s and returns the first dialog pane; calling it again while the same
        // dialog shows returns that pane at once.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> shown(".dialog-pane"));
        return robot.lookup(".dialog-pane").query();
    }

    private void closeDialog(String aButton) {
        // Picks the dialog's button by its shown text, for example "OK" or the localized cancel
        // label.
        robot.clickOn(robot.lookup(".dialog-pane .button").match((Button b) -> aButton.equals(b.getText())).queryButton());
    }

    /** Waits for the node to show: the scenes change after the key session's start or end. */
    private void awaitShown(String aId) throws Exception {
        // Throws a TimeoutException when the node is not found within 30 s.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> shown(aId));
    }

    /** Each test begins on the login scene, which shows after the previous test's key session ends. */
    @BeforeEach
    void awaitTheLoginScene() throws Exception {
        awaitShown("#availableCa");
    }

    private void logIn(String aPassword) {
        choose("#availableCa", standInCa);
        replaceText("#containerPath", container.toString());
        replaceText("#containerPassword", aPassword);
        // Clicks the node labelled OK and does not wait for the outcome; callers check the dialog
        // or scene that follows.
        robot.clickOn("OK");
    }

    @Test
    void logsInWithAKeyContainerFileAndShowsItsSignatureCertificate() throws Exception {
        choose("#availableCa", standInCa);
        // An empty path must be refused before any key is read: the dialog header names the failed
        // fields and its content names the empty path.
        replaceText("#containerPath", "");
        robot.clickOn("OK");
        assertEquals(text(LoginSceneCtrl.class, "someFailedFields"), dialog().getHeaderText());
        assertEquals(text(LoginSceneCtrl.class, "emptyContainerPath"), ((Label) dialog().getContent()).getText());
        closeDialog("OK");
        // A wrong password is refused with the header cantCreateCryptoContext, and the form stays
        // ready for the next attempt.
        logIn("not the password");
        assertEquals(text(LoginSceneCtrl.class, "cantCreateCryptoContext"), dialog().getHeaderText());
        closeDialog("OK");

        logIn(TestPki.PASSWORD);
        // The window shows the subject serial number in upper-case hex; a serial of 255 gives
        // "FF".
        String serial = certificate.get_subject_serial_number().toString(16).toUpperCase();
        // Validity days are shown as day.month.year, and the fromTo text takes the start day and
        // the end day.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        assertEquals(serial, label("#certSerialNumber"));
        assertEquals("Olena Test", label("#certCommonName"));
        assertEquals(String.format(text(OperationSceneCtrl.class, "fromTo"), day.format(certificate.getNotBefore()),
                day.format(certificate.getNotAfter())), label("#validityPeriod"));
        // The REST API must report the same serial as the window.
        JsonObject info = RunningSjwsa.get("/certificate/info/signature").json();
        assertEquals(serial, info.getJsonObject("certificateSerialNumber").getString("value"));
        // Ends the key session so the next test starts on the login scene.
        robot.clickOn("#exitFromAuthorizedSessionLnk");
    }

    @Test
    void thePasswordEyeShowsThePasswordWhileThePointerIsOnIt() {
        replaceText("#containerPassword", "secret");
        Text shownText = robot.lookup("#containerPassword .text").query();
        // While the text is masked, six typed characters show as six U+25CF bullets; the test
        // checks the Text node inside the field, not the field's value.
        assertEquals("\u25CF".repeat(6), shownText.getText());
        robot.moveTo("#passwordEye");
        assertEquals("secret", shownText.getText());
        // Moving the pointer off the eye masks the text again.
        robot.moveTo("#centerTitleLbl");
        assertEquals("\u25CF".repeat(6), shownText.getText());
    }

    @Test
    void theFiveContainersChosenLastAreOffered() throws Exception {
        // A fresh folder on each run; the files stay empty, because only their paths are chosen.
        Path folder = Files.createTempDirectory(Paths.get(System.getProperty("java.io.tmpdir")), "containers");
        ComboBox<?> paths = robot.lookup("#containerPath").query();
        List<String> chosen = new ArrayList<>();
        // Six choices, one more than the list keeps.
        for (int i = 1; i <= 6; i++) {
            String file = Files.createFile(folder.resolve("key" + i + ".pfx")).toString();
            robot.clickOn("#containerPathBtn");
            // The chooser is a native window, found by its localized title; --sync waits until it
            // shows.
            String chooser = xdotool("search", "--sync", "--onlyvisible", "--name", text(LoginSceneCtrl.class, "openContainer"));
            // Ctrl+L opens the chooser's location entry. The sleeps give the chooser time to open
            // the entry and take the typed path before Return.
            xdotool("windowfocus", "--sync", chooser, "key", "ctrl+l");
            Thread.sleep(500);
            xdotool("type", file);
            Thread.sleep(500);
            xdotool("key", "Return");
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> file.equals(paths.getValue()));
            // Kept newest first, so after the loop it holds key6 down to key1.
            chosen.add(0, file);
        }
        // Lets the box's item list catch up before it is compared.
        WaitForAsyncUtils.waitForFxEvents();
        // Only the five newest, key6 down to key2, are offered and saved to container-paths.tmp in
        // the same order; key1 has dropped out.
        assertEquals(chosen.subList(0, 5), paths.getItems());
        assertEquals(chosen.subList(0, 5), Files.readAllLines(Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa", "container-paths.tmp")));
    }

    @Test
    void theChosenCaIsTheModelsCa() {
        IModel m = ServiceManager.getModel();
        INamedConfig selected = m.getSelectedCaConfig();
        // Needs a second CA configuration; orElseThrow fails the test otherwise.
        INamedConfig other = m.getCaConfigCollection().stream().filter(ca -> ca != selected).findFirst().orElseThrow();
        // Chooses the other CA first and the selected one last, so the test ends with the
        // selection it found.
        for (INamedConfig ca : List.of(other, selected)) {
            choose("#availableCa", ca.getName());
            assertEquals(ca.getId(), m.getSelectedCaConfig().getId());
            // The choice must also reach the user preferences under caConfigId.
            assertEquals(ca.getId(), m.getUserPreferencesNode().get("caConfigId", null));
        }
    }

    @Test
    void loggingOutEndsTheKeySession() throws Exception {
        logIn(TestPki.PASSWORD);
        assertTrue(features().containsKey("DS_CREATE_OPT"));
        robot.clickOn("#exitFromAuthorizedSessionLnk");
        // The password field shows only on the login scene, so this waits for the session to end.
        awaitShown("#containerPassword");
        assertFalse(features().containsKey("DS_CREATE_OPT"));
    }

    @Test
    void restartingTheServicesDropsTheirTicketsAndKeepsTheKeySession() throws Exception {
        logIn(TestPki.PASSWORD);
        // POST /ticket with an empty body; the answer names the new ticket.
        String ticket = RunningSjwsa.call("POST", "/ticket", "application/json", new byte[0]).json().getString("ticketUuid");
        assertEquals(200, RunningSjwsa.get("/ticket/" + ticket).status());
        robot.clickOn("#restartLnk");
        // After the restart the old ticket answers 410, while DS_CREATE_OPT shows that the key
        // session survived.
        assertEquals(410, RunningSjwsa.get("/ticket/" + ticket).status());
        assertTrue(features().containsKey("DS_CREATE_OPT"));
        robot.clickOn("#exitFromAuthorizedSessionLnk");
    }

    @Test
    void theLanguageBoxRelabelsTheWindow() {
        for (String language : List.of("ru", "en", "uk")) {
            // Bundle keys have the form "<controller>.<key>", and the country UA picks the bundle
            // for each language.
            ResourceBundle texts = ResourceBundle.getBundle("lang/messages", new Locale(language, "UA"));
            // Items are listed under PrimarySceneCtrl's localized language names; the last choice,
            // uk, stays in place for later tests.
            choose("#languageCb", text(PrimarySceneCtrl.class, language));
            assertEquals(texts.getString("PrimarySceneCtrl.applicationTitleLbl"), label("#applicationTitleLbl"));
            assertEquals(texts.getString("LoginSceneCtrl.centerTitleLbl"), label("#centerTitleLbl"));
            // The stage title must follow the language too.
            assertEquals(texts.getString("UiHelper.applicationTitleLbl"), GeneralCtrl.primaryStage.getTitle());
        }
    }

    private static CompletableFuture<RunningSjwsa.Answer> requestAccessToken(String aJson) {
        // Runs on another thread, because the POST answers only after the dialog is closed; raw
        // JSON text lets the test send metaData, which RunningSjwsa.accessToken cannot.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return RunningSjwsa.call("POST", "/accessToken", "application/json", aJson.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void theAnswerInTheAccessTokenDialogReachesTheCaller() throws Exception {
        CompletableFuture<RunningSjwsa.Answer> approved = requestAccessToken("{\"accessTimesNumber\":2,\"metaData\":\"<p>Order <b>7</b></p>\"}");
        // The header must show "noname" as the requester and 2 as the number of uses.
        assertEquals(String.format(text(AccessTokenController.class, "dsUsageRequest"), "noname", 2), dialog().getHeaderText());
        closeDialog("OK");
        // get waits for the POST, which ends once OK is clicked.
        assertEquals(200, approved.get().status());
        assertFalse(approved.get().json().getString("accessTokenUuid").isEmpty());

        CompletableFuture<RunningSjwsa.Answer> refused = requestAccessToken("{\"accessTimesNumber\":1}");
        dialog();
        // Cancelling must answer the caller with 403.
        closeDialog(text(PrimarySceneCtrl.class, "cancelLbl"));
        assertEquals(403, refused.get().status());
    }

    @Test
    void theLogWindowShowsTheServiceLog() throws Exception {
        robot.clickOn("#showLogBtn");
        // The file is read after the window opened and may have grown since, so the shown text
        // must be a prefix of it.
        String log = new String(Files.readAllBytes(LoggerHelper.getLogFile()), StandardCharsets.UTF_8);
        String shownLog = robot.lookup("#logArea").<TextArea>query().getText();
        assertTrue(shownLog.contains("webService"));
        assertTrue(log.startsWith(shownLog));
        closeDialog("OK");
    }

    /**
     * The links open the vendor's and the CA's sites with Desktop.browse. Where the desktop has no
     * browser (no GVfs here), browse refuses with UnsupportedOperationException, which reaches the
     * JavaFX thread's handler.
     */
    @Test
    void theHelpWindowShowsTheProgramAndItsLinks() throws Exception {
        robot.clickOn("#aboutLbl");
        assertEquals(text(HelpSceneCtrl.class, "descriptionLbl"), label("#descriptionLbl"));
        // The handler adds from the JavaFX thread while this thread reads, so the list must be
        // thread-safe.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        RunningSjwsa.onFxThread(() -> {
            // Set on the JavaFX thread itself, so exceptions from the link handlers land in
            // thrown; it is reset in finally so later tests keep the default handling.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            return null;
        });
        try {
            robot.clickOn("#copyrightLbl");
            robot.clickOn("#uizGpuLbl");
        } finally {
            RunningSjwsa.onFxThread(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(null);
                return null;
            });
        }
        closeDialog("OK");
        // With a browser available, both links must open without an exception.
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            assertEquals(List.of(), thrown);
            return;
        }
        assertEquals(2, thrown.size());
        for (int i = 0; i < 2; i++) {
            Throwable refusal = thrown.get(i);
            // The refusal is the innermost cause, and its stack must show Desktop.browse called
            // from the matching controller method.
            while (refusal.getCause() != null) {
                refusal = refusal.getCause();
            }
            List<String> calls = Arrays.stream(refusal.getStackTrace()).map(s -> s.getClassName() + "." + s.getMethodName()).toList();
            assertTrue(calls.contains("java.awt.Desktop.browse"));
            assertTrue(calls.contains(HelpSceneCtrl.class.getName() + (i == 0 ? ".onCipherLink" : ".onGpuLink")));
        }
    }
}
