/*
 * Tests the whole application end to end. A background thread starts the application, and startPcs
 * waits until the web service reports STARTED. The tests then drive the REST API with a
 * java.net.http client that trusts the server's own key store. The static fields set once in
 * startPcs (CA, base URL, client and three user key containers) are shared by every test. Helpers
 * open tickets, send JSON, poll running tasks until they stop answering 202, and check signatures.
 * Tests that need the JavaFX windows or the native file dialog act on them through onFxThread or
 * xdotool.
 */
package com.lorrivel.pcs.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrodor.security.G3411Hash;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.TestPki;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.pcs.ws.RestWebService;
import com.lorrivel.sjwsa.ui.LoginSceneCtrl;
import com.lorrivel.sjwsa.ui.UiHelper;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.DecryptorController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ca.CaStandIn;

/**
 * PCS started by App.main (model, task manager, web service and window) under the display of
 * DISPLAY, called as a page calls it: https://localhost:port/api/v1, over HTTP/2. Its CA is the CA
 * stand-in: a CA setting with the stand-in's addresses is written to the test class path and named
 * by caConfigList.
 */
class AppTest {

    /**
     * The text is non-ASCII, so comparing bytes after decryption checks that the UTF-8 encoding
     * survives the round trip.
     */
    private static final byte[] DATA = "Дані для одержувачів".getBytes(StandardCharsets.UTF_8);

    private static CaStandIn ca;
    private static String base;
    private static HttpClient http;
    /**
     * Each container holds keys and certificates that TestPki issues from the same CA, so each can
     * sign, encrypt or receive.
     */
    private static ByteArrayContainerIO alice;
    private static ByteArrayContainerIO bob;
    private static ByteArrayContainerIO carol;

    @BeforeAll
    static void startPcs() throws Exception {
        ca = TestPki.ca();
        // The properties file is written under the root of the test class path, so the relative
        // name in caConfigList resolves to it. It must exist before App.main runs.
        Path caConfig = Paths.get(AppTest.class.getResource("/").toURI()).resolve("ca/pcs-test.properties");
        Files.createDirectories(caConfig.getParent());
        Files.write(caConfig, List.of("caConfigId=pcs-test", "ocspServer=" + ca.ocspUrl(), "tspServer=" + ca.tsaUrl(),
                "ldapServer=" + ca.ldapUrl(), "ldapBaseDn=" + ca.ldapBaseDn(), "cmpServer=" + ca.cmpUrl()));
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed at once so the
        // application can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "https://localhost:" + port + "/api/v1";
        String[] args = {"httpsPort=" + port, "caConfigList=ca/pcs-test.properties",
                "caCertificateChain=" + ca.caCertificateUrl(), "iitCaConfigUrl=" + ca.caListUrl()};
        // A daemon thread keeps App.main from holding the JVM open after the tests end.
        Thread app = new Thread(() -> App.main(args));
        app.setDaemon(true);
        app.start();

        // The client trusts the same JKS that the server loads as its key store, so the server's
        // certificate validates without a system trust store.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream is = AppTest.class.getResourceAsStream("/local.cipher.kiev.ua.jks")) {
            trusted.load(is, "0".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        http = HttpClient.newBuilder().sslContext(ssl).build();

        alice = TestPki.user(ca, "Alice");
        bob = TestPki.user(ca, "Bob");
        carol = TestPki.user(ca, "Carol");
        // The users are created before polling, so that work overlaps with application startup.
        // The state is then checked every 200 ms for at most 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (RestWebService.getInstance().getState() != IService.EServiceState.STARTED) {
            assertTrue(System.currentTimeMillis() < deadline, "the web service did not start");
            Thread.sleep(200);
        }
    }

    /**
     * JavaFX nodes may only be touched on the FX thread. The FutureTask runs there through
     * runLater, and get() returns its result or rethrows its exception wrapped, waiting at most 30
     * s.
     */
    private static <T> T onFxThread(Callable<T> aCall) throws Exception {
        FutureTask<T> f = new FutureTask<>(aCall);
        Platform.runLater(f);
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * A null content type adds no header, and a null body sends an empty one.
     */
    private static HttpRequest request(String aMethod, String aPath, String aContentType, byte[] aBody) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + aPath));
        if (aContentType != null) {
            b.header("Content-Type", aContentType);
        }
        return b.method(aMethod, aBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(aBody)).build();
    }

    /**
     * Every call asserts HTTP/2, which confirms that the server's ALPN negotiation chose h2.
     */
    private static HttpResponse<byte[]> call(String aMethod, String aPath, String aJson) throws Exception {
        HttpResponse<byte[]> r = http.send(request(aMethod, aPath, aJson == null ? null : "application/json",
                aJson == null ? null : aJson.getBytes(StandardCharsets.UTF_8)), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(HttpClient.Version.HTTP_2, r.version());
        return r;
    }

    /**
     * This reads an object only; endpoints that answer with a JSON array are read with readArray
     * instead.
     */
    private static JsonObject json(HttpResponse<byte[]> aResponse) {
        return Json.createReader(new ByteArrayInputStream(aResponse.body())).readObject();
    }

    /** The answer of a call that must succeed. */
    private static JsonObject ok(String aMethod, String aPath, String aJson) throws Exception {
        HttpResponse<byte[]> r = call(aMethod, aPath, aJson);
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        return json(r);
    }

    private static String b64(byte[] aData) {
        return Base64.getEncoder().encodeToString(aData);
    }

    private static String base64Field(byte[] aData) {
        return "{\"base64Data\":\"" + b64(aData) + "\"}";
    }

    /**
     * POST /ticket creates a ticket, and the result is its path, such as "/ticket/<uuid>", for
     * building the other calls.
     */
    private static String ticket() throws Exception {
        return "/ticket/" + ok("POST", "/ticket", null).getString("ticketUuid");
    }

    /** The result of a task once it is no longer running. */
    private static HttpResponse<byte[]> taskResult(String aPath) throws Exception {
        // The loop polls every 200 ms with no deadline and returns the first answer whose status
        // is not 202.
        HttpResponse<byte[]> r;
        while ((r = call("GET", aPath, null)).statusCode() == 202) {
            Thread.sleep(200);
        }
        return r;
    }

    /** A ticket whose decryption of aEnvelope with the key container aKeys has started. */
    private static String decrypt(byte[] aEnvelope, ByteArrayContainerIO aKeys, String aPassword) throws Exception {
        String t = ticket();
        ok("POST", t + "/data", base64Field(aEnvelope));
        ok("POST", t + "/keyStore", base64Field(aKeys.getBytes()));
        ok("POST", t + "/decryptor", "{\"keyStorePassword\":\"" + aPassword + "\"}");
        return t;
    }

    /**
     * The result is already quoted, so callers can join several results with commas into a JSON
     * array. The context is closed even when the certificate lookup throws.
     */
    private static String keyAgreementCertificate(ByteArrayContainerIO aKeys) throws Exception {
        CCX509Context c = TestPki.context(ca, aKeys);
        try {
            return "\"" + b64(c.getActiveCertificateInfo(KeyType.KEY_AGREEMENT).getDEREncoded()) + "\"";
        } finally {
            c.close();
        }
    }

    /**
     * aExtra is inserted as is before keyStorePassword, so it must be empty or end with a comma.
     * For example, passing "\"hashAlgorithm\":\"GOST3411\"," with one hash gives
     * {"hashesToSign":["<b64>"],"hashAlgorithm":"GOST3411","keyStorePassword":"..."}. The
     * signatures come back base64-encoded in request order and are decoded.
     */
    private static List<byte[]> signatures(String aTicket, String aKind, String aField, List<byte[]> aValues, String aExtra) throws Exception {
        HttpResponse<byte[]> r = call("POST", aTicket + "/ds/creator/" + aKind, "{\"" + aField + "\":["
                + aValues.stream().map(v -> "\"" + b64(v) + "\"").collect(Collectors.joining(",")) + "]," + aExtra
                + "\"keyStorePassword\":\"" + TestPki.PASSWORD + "\"}");
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        JsonArray a = Json.createReader(new ByteArrayInputStream(r.body())).readArray();
        return a.getValuesAs(JsonString.class).stream().map(s -> Base64.getDecoder().decode(s.getString())).collect(Collectors.toList());
    }

    /**
     * For the hash.bulk endpoint the client hashes the data itself, so the server signs these
     * digests and the result must still verify over the original data.
     */
    private static byte[] gost34311(byte[] aData) {
        G3411Hash hash = new G3411Hash();
        hash.Update(aData, 0, aData.length);
        hash.Final();
        return hash.GetHash();
    }

    /** The signer's name, when the signature verifies over aData and not over other data. */
    private static String verifiedSigner(byte[] aSignature, byte[] aData) throws Exception {
        // The context only verifies here, so any user's container serves. Checking against
        // different data proves the signature is bound to aData.
        CCX509Context c = TestPki.context(ca, carol);
        try {
            SignedDocument d = c.open_signed_document(aSignature);
            assertTrue(d.verify_signature(0, new ByteArrayInputStream(aData)));
            assertFalse(d.verify_signature(0, new ByteArrayInputStream("інші дані".getBytes(StandardCharsets.UTF_8))));
            return d.get_signer_info(0).get_signing_certificate_info().getCN();
        } finally {
            c.close();
        }
    }

    @Test
    void dataEncryptedToOneAndToTwoRecipientsDecryptsWithEachRecipientsKeyAndNotWithAWrongPassword() throws Exception {
        // The same flow runs once with one recipient and once with two, each time on a new ticket.
        for (List<ByteArrayContainerIO> recipients : List.of(List.of(bob), List.of(bob, carol))) {
            String t = ticket();
            ok("POST", t + "/data", base64Field(DATA));
            ok("POST", t + "/keyStore", base64Field(alice.getBytes()));
            StringBuilder certificates = new StringBuilder();
            for (ByteArrayContainerIO r : recipients) {
                certificates.append(certificates.length() == 0 ? "" : ",").append(keyAgreementCertificate(r));
            }
            ok("POST", t + "/encryptor/certificates", "{\"recipientCertificates\":[" + certificates + "]}");
            ok("POST", t + "/encryptor", "{\"keyStorePassword\":\"" + TestPki.PASSWORD + "\"}");
            // Encryption runs as a task, so its result is polled before the envelope is fetched.
            assertEquals(200, taskResult(t + "/encryptor").statusCode());
            byte[] envelope = call("GET", t + "/encryptor/data", null).body();
            for (ByteArrayContainerIO r : recipients) {
                String d = decrypt(envelope, r, TestPki.PASSWORD);
                assertEquals(200, taskResult(d + "/decryptor").statusCode());
                assertArrayEquals(DATA, call("GET", d + "/decryptor/data", null).body());
            }
            // A wrong key store password makes the decryption task end with 500 and the localized
            // "data not decrypted" message.
            HttpResponse<byte[]> wrongPassword = taskResult(decrypt(envelope, bob, "wrong") + "/decryptor");
            assertEquals(500, wrongPassword.statusCode());
            assertEquals(ResourceHelper.getInstance().getLocalizedString(DecryptorController.class, "dataHasntDecrypted"),
                    json(wrongPassword).getString("message"));
        }
    }

    @Test
    void bulkSignaturesOfHashesAndOfDataVerifyOverTheirData() throws Exception {
        String t = ticket();
        ok("POST", t + "/keyStore", base64Field(alice.getBytes()));
        List<byte[]> documents = List.of("перший".getBytes(StandardCharsets.UTF_8), "другий".getBytes(StandardCharsets.UTF_8));
        // Document i is hashed into position i, so matching each signature with its own document
        // also checks that the order is kept.
        List<byte[]> ofHashes = signatures(t, "hash.bulk", "hashesToSign",
                documents.stream().map(AppTest::gost34311).collect(Collectors.toList()), "\"hashAlgorithm\":\"GOST3411\",");
        List<byte[]> ofData = signatures(t, "data.bulk", "dataToSign", documents, "");
        for (List<byte[]> signatures : List.of(ofHashes, ofData)) {
            assertEquals(2, signatures.size());
            for (int i = 0; i < 2; i++) {
                assertEquals("Alice", verifiedSigner(signatures.get(i), documents.get(i)));
            }
        }
    }

    @Test
    void onlyTheVendorsPagesMayReadTheAnswers() throws Exception {
        // The first origin matches the allowed subdomain pattern and gets itself echoed in
        // Access-Control-Allow-Origin. The second gets no such header, even though the request is
        // still answered.
        for (String origin : List.of("https://www.vendor.example", "https://elsewhere.example")) {
            HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(base + "/language")).header("Origin", origin).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(origin.contains("vendor") ? Optional.of(origin) : Optional.empty(), r.headers().firstValue("Access-Control-Allow-Origin"));
        }
    }

    @Test
    void captchaImageGeneratorDrawsAnImage() throws Exception {
        // The last path segment is an arbitrary string. The test checks only that the body decodes
        // to an image with positive width.
        HttpResponse<byte[]> r = call("GET", "/captcha/imageGenerator/x7Kp2", null);
        assertEquals(200, r.statusCode());
        assertTrue(ImageIO.read(new ByteArrayInputStream(r.body())).getWidth() > 0);
    }

    @Test
    void keyGenerationAsksForTheNewContainerAndAnswersItsCertificationRequests() throws Exception {
        JsonObject profile = Json.createReader(new ByteArrayInputStream(call("GET", "/keyGenerator/profiles", null).body()))
                .readArray().getJsonObject(0);
        String profileId = "\"PROFILE_ID\":\"" + profile.getString("PROFILE_ID") + "\"";
        // Two rejections are checked: a missing COMMON_NAME gives 400 naming that field in
        // failureCause, and an unknown profile id also gives 400.
        HttpResponse<byte[]> noName = call("POST", "/keyGenerator", "{" + profileId + "}");
        assertEquals(400, noName.statusCode());
        assertEquals("COMMON_NAME", json(noName).getString("failureCause"));
        assertEquals(400, call("POST", "/keyGenerator", "{\"PROFILE_ID\":\"1.2.3\",\"COMMON_NAME\":\"Dmytro\"}").statusCode());

        Path container = Files.createTempDirectory("pcs").resolve("new.pfx");
        // The request succeeds only after the dialog is answered. The new container must then open
        // with the password typed there.
        HttpResponse<byte[]> r = generateKeys("{" + profileId + ",\"COMMON_NAME\":\"Dmytro Test\",\"COUNTRY_NAME\":\"UA\"}", container);
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        JsonArray requests = json(r).getJsonArray("certificationRequests");
        assertEquals(2, requests.size());
        assertNotNull(KeyMediaFactory.getInstance(new CCX509FileContainerIO(container.toString()), "new-secret"));
        for (JsonString request : requests.getValuesAs(JsonString.class)) {
            // The CA issues a certificate from each certification request, and each must carry the
            // requested common name.
            CCX509CertificateInfo issued = ca.issue(Base64.getDecoder().decode(request.getString()));
            assertEquals("Dmytro Test", issued.getCN());
        }
    }

    @Test
    void keyGenerationWithATelephoneNumberKeepsTheDigitalStamp() throws Exception {
        String profileId = Json.createReader(new ByteArrayInputStream(call("GET", "/keyGenerator/profiles", null).body()))
                .readArray().getJsonObject(0).getString("PROFILE_ID");
        Path container = Files.createTempDirectory("pcs").resolve("stamp.pfx");
        // A signature-only request that asks for a digital stamp gives one certification request,
        // and the issued certificate must be for digital stamping.
        HttpResponse<byte[]> r = generateKeys("{\"PROFILE_ID\":\"" + profileId + "\",\"NEW_KEY_TYPE\":\"SIGNATURE\",\"COMMON_NAME\":\"Stamp Test\","
                + "\"DIGITAL_STAMP\":\"true\",\"TELEPHONE_NUMBER\":\"+380441234567\"}", container);
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        JsonArray requests = json(r).getJsonArray("certificationRequests");
        assertEquals(1, requests.size());
        assertTrue(ca.issue(Base64.getDecoder().decode(requests.getString(0))).isForDigitalStamping());
    }

    /** Asks PCS for keys and answers its dialog with the container path and a password. */
    private HttpResponse<byte[]> generateKeys(String body, Path container) throws Exception {
        // The request is sent asynchronously because the server answers only after its dialog is
        // answered. Meanwhile the showing windows are checked every 200 ms, for at most 30 s, for
        // a DialogPane root.
        CompletableFuture<HttpResponse<byte[]>> generation = http.sendAsync(request("POST", "/keyGenerator", "application/json",
                body.getBytes(StandardCharsets.UTF_8)), HttpResponse.BodyHandlers.ofByteArray());
        DialogPane dialog = null;
        for (long deadline = System.currentTimeMillis() + 30_000; dialog == null; Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < deadline, "the key generation dialog did not open");
            dialog = onFxThread(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
        }
        DialogPane pane = dialog;
        // The fields are found by id, filled and confirmed on the FX thread in one task, so the
        // dialog sees all of them before OK fires.
        onFxThread(() -> {
            ((TextField) pane.lookup("#containerPath")).setText(container.toString());
            ((TextField) pane.lookup("#password")).setText("new-secret");
            ((TextField) pane.lookup("#passwordConfirm")).setText("new-secret");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // At most 60 s are allowed for key generation to finish after the dialog closes.
        return generation.get(60, TimeUnit.SECONDS);
    }

    @Test
    void keyContainerChosenInTheFileDialogSignsForTheTicket() throws Exception {
        // The container is written to a file so the native file dialog can choose it. The chooser
        // call is asynchronous because it answers only after the choice.
        Path container = Files.createTempDirectory("pcs").resolve("bob.pfx");
        Files.write(container, bob.getBytes());
        String t = ticket();
        CompletableFuture<HttpResponse<byte[]>> choice = http.sendAsync(request("POST", t + "/keyStore/chooser", null, null),
                HttpResponse.BodyHandlers.ofByteArray());
        String title = ResourceHelper.getInstance().getLocalizedString(LoginSceneCtrl.class, "openContainer");
        // xdotool waits until a visible window with the localized dialog title appears, and the
        // first window id it prints is used for the key presses.
        Process search = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", title).start();
        assertTrue(search.waitFor(60, TimeUnit.SECONDS), "the file dialog did not open");
        String window = new String(search.getInputStream().readAllBytes()).trim().split("\\s+")[0];
        // The dialog may take the keys before it is ready for them: its location field (Ctrl+L) is
        // typed into again until the choice is answered.
        for (int attempt = 0; !choice.isDone() && attempt < 10; attempt++) {
            Thread.sleep(1000);
            new ProcessBuilder("xdotool", "windowfocus", "--sync", window, "key", "ctrl+l", "type", "--delay", "20",
                    container.toString()).start().waitFor(30, TimeUnit.SECONDS);
            Thread.sleep(1000);
            new ProcessBuilder("xdotool", "windowfocus", "--sync", window, "key", "Return").start().waitFor(10, TimeUnit.SECONDS);
            Thread.sleep(2000);
        }
        // Once the choice is answered, the ticket signs with the chosen container, so the signer
        // must be that container's owner.
        assertEquals(200, choice.get(30, TimeUnit.SECONDS).statusCode());
        assertEquals("Bob", verifiedSigner(signatures(t, "data.bulk", "dataToSign", List.of(DATA), "").get(0), DATA));
    }

    @Test
    void sharedTicketSignatureTimestampAndLanguageEndpointsAreServed() throws Exception {
        String t = ticket();
        assertEquals(200, call("GET", t, null).statusCode());
        // The detached signature option is set before signing. The signature is then sent back as
        // ds/data and verified as a task.
        ok("PUT", t + "/option", "{\"signatureType\":\"detached\"}");
        ok("POST", t + "/data", base64Field(DATA));
        ok("POST", t + "/keyStore", base64Field(alice.getBytes()));
        byte[] signature = signatures(t, "hash.bulk", "hashesToSign", List.of(gost34311(DATA)), "\"hashAlgorithm\":\"GOST3411\",").get(0);
        ok("POST", t + "/ds/data", base64Field(signature));
        ok("POST", t + "/ds/verifier", "{}");
        HttpResponse<byte[]> verified = taskResult(t + "/ds/verifier");
        assertEquals(200, verified.statusCode());
        assertTrue(json(verified).getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"));
        // Creating a timestamp for the ticket must give non-empty base64 data.
        ok("POST", t + "/ts/creator", "{}");
        assertTrue(ok("GET", t + "/ts/creator/base64Data", null).getString("base64Data").length() > 0);
        // The language is set back to uk in finally, so later tests that compare localized
        // messages still match.
        try {
            ok("PUT", "/language", "{\"language\":\"en\"}");
            assertEquals("en", ok("GET", "/language", null).getString("language"));
        } finally {
            ok("PUT", "/language", "{\"language\":\"uk\"}");
        }
        // After DELETE, the ticket answers 410 rather than 404.
        ok("DELETE", t, null);
        assertEquals(410, call("GET", t, null).statusCode());
    }

    @Test
    void windowShowsWhatPcsIs() throws Exception {
        Stage stage = onFxThread(() -> (Stage) Window.getWindows().stream().filter(w -> w.getScene().lookup("#copyrightLbl") != null)
                .findFirst().orElse(null));
        assertEquals(UiHelper.getApplicationTitle(), onFxThread(stage::getTitle));
        assertEquals(String.format(ResourceHelper.getInstance().getLocalizedString(HelpSceneCtrl.class, "copyrightLblCipherPro"),
                LocalDate.now().getYear()), onFxThread(() -> ((Label) stage.getScene().lookup("#copyrightLbl")).getText()));
    }
}
