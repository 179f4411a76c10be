/*
 * Brings up the application once per test JVM and gives tests the helpers to reach it. start()
 * writes a CA configuration and the user's key container where the class path sees them, runs
 * App.main on a daemon thread, and blocks until the web service reports STARTED. Until then ca,
 * userKeyContainer and httpsPort are unset, so every other helper assumes start() ran first. call,
 * json and get send HTTPS requests to the app and return status and body as an Answer. logIn,
 * logOut and accessToken pair a request with a wait on the JavaFX window, because the app answers
 * over HTTP and changes its scenes and dialogs separately.
 */
package com.lorrivel.sjwsa.ui;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lorrivel.ccx509.TestPki;
import com.lorrivel.sjwsa.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import stubs.ca.CaStandIn;

/**
 * SJWSA as the tests run it: App.main, started once per test JVM under the display of DISPLAY,
 * whose CA is the CA stand-in of TestPki (the CA addresses of config.properties as command-line
 * settings, and a copy of ca/ca-local.properties with the stand-in's ports, beside the keyless
 * CA), called over HTTPS as a web page calls it, with a user's key container made by TestPki; or
 * App.main in a second process of the same class path and JVM options.
 */
final class RunningSjwsa {

    /**
     * The caId that logIn sends; WindowsTest needs a loaded CA configuration with this id and
     * fails its setup without one.
     */
    static final String CA_ID = "local";

    /**
     * The subject name that TestPki.user puts into the certificate of the key container that
     * start() writes.
     */
    static final String USER = "Olena Test";

    /**
     * Null until start(); start() takes a non-null value to mean the app is already running.
     */
    static CaStandIn ca;

    /**
     * Written next to the test classes folder, not inside it, and sent as keyStorage on login.
     */
    static Path userKeyContainer;

    /**
     * Picked by freePort() just before App.main gets it; it stays zero until start() runs.
     */
    static int httpsPort;

    /**
     * Kept bound and never accepted from, so its port, handed to the app as keyGenerationProxy,
     * stays held by this JVM.
     */
    private static ServerSocket keyGenerationProxy;

    /**
     * Built once by ssl() and shared by every request.
     */
    private static SSLContext ssl;

    /** The HTTP status and body of an answer. */
    record Answer(int status, byte[] body) {
        /**
         * Parses the whole body as one JSON object; readObject throws on an empty body or on one
         * that holds anything but an object.
         */
        JsonObject json() {
            return Json.createReader(new ByteArrayInputStream(body)).readObject();
        }
    }

    private RunningSjwsa() {
    }

    /** The entry of a second process: App.main with the arguments. */
    public static void main(String[] aArgs) {
        // startProcess names this class as the main class, so the child runs App.main with its own
        // command-line arguments.
        App.main(aArgs);
    }

    /** App.main with the key=value arguments in a second process. */
    static Process startProcess(String... aArgs) throws Exception {
        List<String> command = new ArrayList<>();
        // The child reuses this JVM's launcher, its JVM options (such as -D settings) and its
        // class path. For example, startProcess("httpsPort=9443") runs "java <options> -cp <path>
        // ...RunningSjwsa httpsPort=9443". orElseThrow fails when the platform does not report the
        // launcher's path.
        command.add(ProcessHandle.current().info().command().orElseThrow());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(RunningSjwsa.class.getName());
        command.addAll(Arrays.asList(aArgs));
        // inheritIO sends the child's output to the test's console; the caller owns the Process
        // and must end it.
        return new ProcessBuilder(command).inheritIO().start();
    }

    /** xdotool with the arguments; its output. */
    static String xdotool(String... aArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(aArgs));
        Process p = new ProcessBuilder(command).start();
        // fail throws, so a command still running after 60 s is destroyed and the test stops
        // before its output is read.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
            fail(command + " did not end");
        }
        // The output is read after exit and trimmed, so a one-line answer such as a window id
        // comes back without its newline.
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick one; the socket closes before returning, so the port is only
        // known to have been free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the CA stand-in and App.main once. A key-generation proxy that answers (a listening
     * socket) would enable the key features that SJWSA denies.
     */
    static synchronized void start() throws Exception {
        // Together with synchronized, this check makes the start happen once, even when several
        // test classes call it.
        if (ca != null) {
            return;
        }
        ca = TestPki.ca();
        // The root of the test class path; files written below it become class-path resources,
        // such as the ca/ca-test.properties that caConfigList names.
        Path classes = Paths.get(RunningSjwsa.class.getResource("/").toURI());
        String caConfig;
        try (InputStream is = App.class.getResourceAsStream("/ca/ca-local.properties")) {
            // Read as ISO-8859-1, the encoding of properties files, and written back the same way
            // so that no character changes.
            caConfig = new String(is.readAllBytes(), ISO_8859_1);
        }
        // Points the packaged configuration at the CA's ports. For example, an OCSP URL on port
        // 41234 gives "<host>:41234" in place of localhost:18090; the LDAP port replaces
        // localhost:18091 the same way.
        caConfig = caConfig.replace("localhost:18090", URI.create(ca.ocspUrl()).getAuthority())
                .replace("localhost:18091", URI.create(ca.ldapUrl()).getAuthority());
        Files.createDirectories(classes.resolve("ca"));
        Files.write(classes.resolve("ca/ca-test.properties"), caConfig.getBytes(ISO_8859_1));
        userKeyContainer = classes.resolveSibling("user.pfx");
        Files.write(userKeyContainer, TestPki.user(ca, USER).getBytes());

        // Bound to the loopback address with a backlog of 50; only its port is used.
        keyGenerationProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        httpsPort = freePort();
        Thread app = new Thread(() -> App.main(new String[] {"httpsPort=" + httpsPort,
                "keyGenerationProxy=http://localhost:" + keyGenerationProxy.getLocalPort() + "/",
                "caConfigList=ca/ca-test.properties,ca/ca-keyless.properties",
                "iitCaConfigUrl=" + ca.caListUrl(),
                "caCertificateChain=" + ca.caCertificateUrl(),
                "trustedAnchorListUrl=" + ca.caCertificateUrl()}));
        // A daemon thread, so a still-running App.main never keeps the JVM alive after the tests.
        app.setDaemon(true);
        app.start();
        // Polls the service singleton for up to 60 s, so callers of start() may send requests as
        // soon as it returns.
        await("the web service starts", 60, () -> RestWebService.getInstance().getState() == IService.EServiceState.STARTED);
    }

    static void await(String aWhat, int aSeconds, Callable<Boolean> aCondition) throws Exception {
        long deadline = System.currentTimeMillis() + aSeconds * 1000L;
        // The condition is checked before the deadline, so one that is already true returns at
        // once; exceptions from it propagate. With aSeconds 30 it is polled about 150 times at
        // most, every 200 ms.
        while (!aCondition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, aWhat + ": not within " + aSeconds + " s");
            Thread.sleep(200);
        }
    }

    static <T> T onFxThread(Callable<T> aCall) throws Exception {
        FutureTask<T> f = new FutureTask<>(aCall);
        // Runs on the JavaFX Application thread, which the scene graph requires. An exception in
        // aCall comes back wrapped in ExecutionException, and a busy thread gives a
        // TimeoutException after 30 s. Calling this from the JavaFX thread itself blocks that
        // thread until the timeout, because the task cannot run.
        Platform.runLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Trusts the agent's own HTTPS certificate. */
    private static synchronized SSLContext ssl() throws Exception {
        if (ssl == null) {
            KeyStore trusted = KeyStore.getInstance("JKS");
            try (InputStream is = RunningSjwsa.class.getResourceAsStream("/local.gp.gov.ua.jks")) {
                trusted.load(is, "0".toCharArray());
            }
            // Only trust managers come from the bundled keystore: null key managers mean no client
            // certificate is sent, and only servers whose chain this keystore trusts are accepted.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
        }
        return ssl;
    }

    /** A request to https://local.agency.example:<httpsPort>/api/v1 + aPath. */
    static Answer call(String aMethod, String aPath, String aContentType, byte[] aBody) throws Exception {
        return call(httpsPort, aMethod, aPath, aContentType, aBody);
    }

    /** A request to https://local.agency.example:<aPort>/api/v1 + aPath. */
    static Answer call(int aPort, String aMethod, String aPath, String aContentType, byte[] aBody) throws Exception {
        // The default hostname verifier checks this host name against the server's certificate, so
        // it must be a name that the certificate carries.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://local.agency.example:" + aPort + "/api/v1" + aPath).openConnection();
        c.setSSLSocketFactory(ssl().getSocketFactory());
        c.setRequestMethod(aMethod);
        // A null body sends neither Content-Type nor content; an empty array is still sent, as
        // POST /ticket does.
        if (aBody != null) {
            c.setRequestProperty("Content-Type", aContentType);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(aBody);
            }
        }
        int status = c.getResponseCode();
        // Below 400 the body comes from the input stream. From 400 up getInputStream throws, so
        // the error stream is read instead, and a missing one gives an empty body.
        try (InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Answer(status, is == null ? new byte[0] : is.readAllBytes());
        }
    }

    static Answer json(String aMethod, String aPath, Object aJson) throws Exception {
        // The JSON value's toString gives its text, which is sent as UTF-8.
        return call(aMethod, aPath, "application/json", aJson.toString().getBytes(UTF_8));
    }

    static Answer get(String aPath) throws Exception {
        return call("GET", aPath, null, null);
    }

    /** Whether the window shows the operating scene of a key session. */
    static boolean loggedIn() throws Exception {
        // The operating scene has a node with id certSerialNumber and the login scene does not;
        // the lookup runs on the JavaFX thread.
        return onFxThread(() -> GeneralCtrl.primaryStage.getScene().lookup("#certSerialNumber") != null);
    }

    /**
     * Returns the answer without asserting, so tests can check a refused login; logIn() below is
     * the one that asserts.
     */
    static Answer logIn(String aPassword, String aCaId) throws Exception {
        return json("POST", "/personalKeysSession", Json.createObjectBuilder()
                .add("keyStorage", userKeyContainer.toString())
                .add("keyStoragePassword", aPassword)
                .add("caId", aCaId).build());
    }

    /** Starts the key session of the user's container and waits for the window to show it. */
    static void logIn() throws Exception {
        assertEquals(200, logIn(TestPki.PASSWORD, CA_ID).status());
        // The 200 and the change of scene are awaited separately, so on return the window already
        // shows the key session.
        await("the key session starts", 30, RunningSjwsa::loggedIn);
    }

    static void logOut() throws Exception {
        assertEquals(200, call("DELETE", "/personalKeysSession", null, null).status());
        // Waits until the operating scene is gone from the window.
        await("the key session ends", 30, () -> !loggedIn());
    }

    /** The showing access-token approval dialog, or null. */
    private static DialogPane approvalDialog() {
        // Scans the showing windows for a dialog pane with an OK button and passes over panes
        // without one; lookup also matches the scene root itself. Must run on the JavaFX thread,
        // as its callers ensure through onFxThread.
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(p -> p instanceof DialogPane && ((DialogPane) p).getButtonTypes().contains(ButtonType.OK))
                .map(p -> (DialogPane) p).findFirst().orElse(null);
    }

    /**
     * POST /accessToken for aUses signatures, with the approval dialog answered by its OK button
     * or, when aApprove is false, by its cancel button.
     */
    static Answer accessToken(int aUses, boolean aApprove) throws Exception {
        // The POST answers only once the dialog is answered, so it runs on another thread. Checked
        // exceptions are wrapped because supplyAsync takes no throwing code, and they come back
        // from get as ExecutionException.
        CompletableFuture<Answer> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return json("POST", "/accessToken", Json.createObjectBuilder().add("accessTimesNumber", aUses).build());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Each poll runs the window scan on the JavaFX thread.
        await("the approval dialog shows", 30, () -> onFxThread(() -> approvalDialog() != null));
        onFxThread(() -> {
            DialogPane dialog = approvalDialog();
            // Takes OK, or the button whose data is CANCEL_CLOSE; orElseThrow fails the call when
            // the dialog has no such button.
            ButtonType button = dialog.getButtonTypes().stream().filter(t -> aApprove ? t == ButtonType.OK
                    : t.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE).findFirst().orElseThrow();
            ((Button) dialog.lookupButton(button)).fire();
            return null;
        });
        // The answer is awaited only after the click, for up to 30 s.
        return answer.get(30, TimeUnit.SECONDS);
    }
}
