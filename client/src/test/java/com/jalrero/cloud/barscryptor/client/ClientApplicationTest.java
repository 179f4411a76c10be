/*
 * Each test runs in a fixed @Order, and each depends on what the earlier ones leave behind: the
 * shared static Stage, the dispatcher and CA handles, the connected session, the token contents
 * and the files in the working directory. UI access goes through onFx, which runs a Callable on
 * the FX thread and waits at most 10 seconds. Waiting goes through waitFor, which polls for up to
 * 90 seconds. Button presses are posted to the FX thread without waiting for them to finish, and
 * helpers then find the dialogs these open by polling with a window predicate. Each SIGNED reply
 * is opened and checked by verified, which also asserts the signer's common name.
 */
package com.jalrero.cloud.barscryptor.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixrodor.security.G3411Hash;
import com.jalrero.cloud.barscryptor.client.crypto.token.TokenEnumerator;
import com.jalrero.cloud.barscryptor.client.crypto.token.model.TokenMediaAddress;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.dto.enums.SignType;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;
import com.jalrero.cloud.barscryptor.client.service.impl.NbuPropertiesServiceImpl;
import com.jalrero.cloud.barscryptor.client.ui.UIConst;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;
import com.jalrero.cloud.barscryptor.client.utils.Utf8Control;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.TestPki;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.usb.UsbDevice;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.usb4java.javax.Services;

import stubs.ca.CaStandIn;

/**
 * The client's jobs, started once by ClientApplication.main in this JVM: the start, a refused
 * second start, the tray, the log files and the USB listener; then, against the dispatcher stand-in
 * (its program, started here) and the CA stand-in (in-process), connecting with a key container on
 * the softhsm2 token and signing what the dispatcher asks for, each reply verified with the library.
 * The working directory (surefire's target/test-run) gets application.yml pointing at the
 * stand-ins and a softhsm2 token linked as ./lib/linux/Av337CryptokiD_x64.so; the display needs a
 * system tray (.ci/run starts trayer on Xvfb) and xdotool for the desktop's file chooser.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientApplicationTest {
    /**
     * The tests find buttons, alerts and texts by the strings in this bundle for the ua locale, so
     * a changed key or translation breaks the lookups and not the client.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("locales", new Locale("ua"), new Utf8Control());
    /**
     * Set during the startup poll when it sees any showing window whose root is a
     * ProgressIndicator. It only records the preloader if the preloader was still showing at one
     * of those polls.
     */
    private static final AtomicBoolean preloaderShown = new AtomicBoolean();
    private static final String PIN = "12345678";
    private static final String USER = "Token User";
    private static final String NBU_KEY = "NBU-KEY-01";
    /**
     * The static fields below are shared across the ordered tests. The dispatcher is replaced by
     * test 15, and the verifier is built lazily by verified.
     */
    private static Stage mainStage;
    private static CaStandIn ca;
    private static Dispatcher dispatcher;
    private static CCX509Context verifier;

    @BeforeAll
    static void startTheClient() throws Exception {
        Path run = Paths.get("").toAbsolutePath();
        ca = TestPki.ca();
        dispatcher = Dispatcher.start();
        // Copies the repository's application.yml into the working directory, replacing the
        // literal dispatcher socket URL and the CA base URL. The base URL is the OCSP URL with
        // "/ocsp" cut off. If the template's literals ever differ, replace does nothing and the
        // client keeps the old addresses.
        Files.writeString(run.resolve("application.yml"), Files.readString(Paths.get("../../application.yml"))
                .replace("ws://localhost:18280/message", dispatcher.socketUrl())
                .replace("http://localhost:18090", ca.ocspUrl().replace("/ocsp", "")));
        // Removes any NBU settings from the home directory, so the first connect offers only what
        // the tests put there.
        Files.deleteIfExists(nbuSettings());
        Path tokens = run.resolve("tokens");
        if (Files.exists(tokens)) {
            // Sorting in reverse order deletes children before their directories, because
            // File.delete cannot remove a directory that is not empty.
            try (Stream<Path> files = Files.walk(tokens)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(tokens);
        // softhsm2 keeps its tokens in this freshly emptied directory, so every run starts with
        // only the tokens initialised here.
        Files.writeString(run.resolve("softhsm2.conf"), "directories.tokendir = " + tokens + "\n");
        initToken("client-test");
        Path library = run.resolve("lib/linux/Av337CryptokiD_x64.so");
        Files.createDirectories(library.getParent());
        // createSymbolicLink fails if the path already exists, so a link left by an earlier run is
        // removed first.
        Files.deleteIfExists(library);
        Files.createSymbolicLink(library, Paths.get("/usr/lib/softhsm/libsofthsm2.so"));

        // main runs on a daemon thread because it does not return while the client runs; as a
        // daemon, it cannot keep the JVM alive after the tests.
        Thread launcher = new Thread(() -> ClientApplication.main(new String[0]));
        launcher.setDaemon(true);
        launcher.start();
        // Polls until a showing Stage whose title starts with the application name appears.
        // Platform.runLater throws IllegalStateException before the FX toolkit has started, and
        // that is treated as not found yet.
        mainStage = waitFor(() -> {
            try {
                return onFx(() -> {
                    Stage main = null;
                    for (Window window : Window.getWindows()) {
                        if (window.isShowing() && window.getScene().getRoot() instanceof ProgressIndicator) {
                            preloaderShown.set(true);
                        }
                        if (window.isShowing() && window instanceof Stage && ((Stage) window).getTitle() != null
                                && ((Stage) window).getTitle().startsWith(UIConst.APP_NAME)) {
                            main = (Stage) window;
                        }
                    }
                    return main;
                });
            } catch (IllegalStateException toolkitNotStartedYet) {
                return null;
            }
        });
    }

    @Test
    @Order(1)
    void theStartShowsThePreloaderThenTheMainWindowWithItsTrayIcon() throws Exception {
        assertTrue(preloaderShown.get());
        assertNotNull(onFx(() -> mainStage.getScene().lookup("#connectBtn")));
        // Exactly one tray icon: the client's own.
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    @Order(2)
    void aSecondStartIsRefusedWithTheClientsMessage() throws Exception {
        List<String> modulePath = new ArrayList<>();
        List<String> classPath = new ArrayList<>();
        // Entries under org/openjfx go on the module path and the rest on the class path, so the
        // second JVM loads JavaFX the way the running one does.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("org/openjfx") ? modulePath : classPath).add(entry);
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "--module-path", String.join(File.pathSeparator, modulePath),
                "--add-modules", "javafx.controls,javafx.fxml,javafx.media",
                "--add-exports", "javafx.graphics/com.sun.javafx.application=ALL-UNNAMED"));
        // The jdk.internals property holds the extra JVM options as one string, split here on
        // single spaces.
        command.addAll(Arrays.asList(System.getProperty("jdk.internals").split(" ")));
        command.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, classPath), ClientApplication.class.getName()));
        Process second = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // The output is read on another thread so that the 90-second get can time out. The
            // result is the first line mentioning DialogUtils, or "" if the process ends without
            // one, in which case the assertion fails.
            CompletableFuture<String> refusal = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader output = new BufferedReader(new InputStreamReader(second.getInputStream(), UTF_8))) {
                    return output.lines().filter(line -> line.contains("DialogUtils")).findFirst().orElse("");
                } catch (Exception e) {
                    return e.toString();
                }
            });
            assertTrue(refusal.get(90, TimeUnit.SECONDS).endsWith(": " + TEXTS.getString("appAlreadyRun")));
        } finally {
            // The refused instance may still be waiting on its dialog, so it is killed in finally,
            // whatever the assertion gave.
            second.destroyForcibly().waitFor();
        }
        // The first instance must still be showing after the refusal.
        assertTrue(onFx(mainStage::isShowing));
    }

    @Test
    @Order(3)
    void closedToTheTrayTheWindowOpensAgainFromTheTrayMenu() throws Exception {
        // The close button hides the window instead of ending the client, which is why the tray
        // item can show it again.
        onFx(() -> {
            ((Button) mainStage.getScene().lookup("#closeBtnMac")).fire();
            return null;
        });
        waitFor(() -> !onFx(mainStage::isShowing));
        clickTrayItem("open");
        waitFor(() -> onFx(mainStage::isShowing));
    }

    @Test
    @Order(4)
    void theTrayMenuShowsTheLogFileInTheDesktopsViewer() throws Exception {
        // The test waits for the desktop's viewer to leave a copy of the log at opened-log. It is
        // deleted first so that a copy from an earlier run cannot pass.
        Path opened = Paths.get("opened-log");
        Files.deleteIfExists(opened);
        clickTrayItem("viewLogFiles");
        waitFor(() -> Files.exists(opened) && Files.size(opened) > 0);
        Path logFile = Paths.get(System.getProperty("LOG_FILE"));
        // Only the first lines are compared, since the log keeps growing after the viewer copied
        // it.
        assertEquals(Files.readAllLines(logFile).get(0), Files.readAllLines(opened).get(0));
    }

    @Test
    @Order(5)
    void theUsbListenerConnectsOnATokenAttachedAndDisconnectsWhenTheUsersTokenIsDetached() throws Exception {
        UsbServices services = UsbHostManager.getUsbServices();
        // The reflective calls below need usb4java's Services class, so a different UsbServices
        // implementation fails here rather than later.
        assertInstanceOf(Services.class, services);
        // A dynamic proxy stands for the device without hardware. It answers toString with "test
        // token", isUsbHub with false, and every other method with null.
        UsbDevice token = (UsbDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UsbDevice.class},
                (proxy, method, args) -> method.getName().equals("toString") ? "test token" : method.getName().equals("isUsbHub") ? false : null);
        Method attached = Services.class.getDeclaredMethod("usbDeviceAttached", UsbDevice.class);
        // The listener methods are private, so they are made accessible and called directly as if
        // the device had been attached.
        attached.setAccessible(true);
        attached.invoke(services, token);
        // the connect that the attached token starts finds no certificate on it
        waitFor(() -> onFx(() -> ((Text) mainStage.getScene().lookup("#connectionText")).getText()
                .equals(TEXTS.getString("tokenNotConnected"))));

        // Fakes a signed-in user on the shared CurrentUser; the test then waits until the detach
        // clears the user id.
        CurrentUser.INSTANCE.get().setUserId("test user");
        CurrentUser.INSTANCE.get().setDevice("@. another token");
        Method detached = Services.class.getDeclaredMethod("usbDeviceDetached", UsbDevice.class);
        detached.setAccessible(true);
        detached.invoke(services, token);
        waitFor(() -> CurrentUser.INSTANCE.get().getUserId() == null);
    }

    @AfterAll
    static void stopTheDispatcher() throws Exception {
        dispatcher.close();
        Files.deleteIfExists(nbuSettings());
    }

    @Test
    @Order(6)
    void theKeysFoundAreOfferedTheChosenOneConnectsWithItsExpiryAndDisconnects() throws Exception {
        // The first token the client's enumerator reports, which here is the softhsm2 token made
        // in startTheClient.
        TokenMediaAddress token = TokenEnumerator.getAllAvailable().get(0);
        // Puts the certificate of USER, issued by the test CA, on that token's slot under the test
        // PIN.
        TestPki.tokenUser(ca, token.getProvider(), token.getSlotId(), PIN, USER);
        // Saved NBU settings make the connect offer NBU_KEY as well as the token's entries, as
        // choose expects.
        new NbuPropertiesServiceImpl().saveProperties(NbuCertificate.builder().privateKeyName(NBU_KEY)
                .publicKeyPath(Paths.get("").toAbsolutePath().toString()).build());
        try {
            fire("#connectBtn");
            choose(USER, USER, NBU_KEY);
        } finally {
            // Deleted in finally, right after choosing, so that a failed choose does not leave the
            // NBU key for later connects.
            Files.delete(nbuSettings());
        }
        waitFor(() -> USER.equals(text("#connectionText")));
        CertificateInfo certificate = CurrentUser.INSTANCE.get().getCertificate();
        // The device is recorded as "#. " followed by the slot's name.
        assertEquals("#. " + token.getSlotId().get_name(), CurrentUser.INSTANCE.get().getDevice());
        // The expiry shown is the certificate's notAfter, formatted as dd.MM.yyyy.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(certificate.getCcx509Certificate().getNotAfter()),
                text("#uriInfoText"));
        JsonNode session = session();
        assertEquals(CurrentUser.INSTANCE.get().getUserId(), session.get("userId").asText());
        assertEquals(USER, session.get("certificateOwner").asText());

        // A press while connected disconnects, and pressConnect waits until the dispatcher has no
        // sessions.
        pressConnect(TEXTS.getString("switchedOff"));

        // the dispatcher closes a session (NEED_CLOSE); the next press only settles the state
        pressConnect(USER);
        dispatcher.needClose();
        // This text is a literal in the client, not a key in TEXTS, so it is compared as it
        // stands.
        waitFor(() -> "З'єднання було розірвано".equals(text("#connectionText")));
        pressConnect(TEXTS.getString("switchedOff"));
    }

    @Test
    @Order(7)
    void formsAreSignedAttachedAndDetachedAfterAWrongPinIsAskedAgainAndACancelIsReplied() throws Exception {
        // A fresh session, so the first signature of this test asks for the PIN.
        reconnect();
        byte[] first = "Договір № 1".getBytes(UTF_8);
        dispatcher.request(request("form-1", SignType.FORM, true, first));
        answer(TEXTS.getString("confirmDocSign"), ButtonType.OK);
        // The wrong PIN gives an error alert; after it is answered, the reply for form-1 is ERROR.
        pin("0000");
        answer("Помилка перевірки ПІН-коду. Причина: Невірний ПІН-код.", ButtonType.OK);
        assertEquals(OperationStatus.ERROR, dispatcher.reply("form-1").getStatus());

        dispatcher.request(request("form-2", SignType.FORM, true, first));
        answer(TEXTS.getString("confirmDocSign"), ButtonType.OK);
        pin(PIN);
        // Attached: the content carried inside the signature must equal the signed bytes.
        SignDataInfo attached = signed("form-2");
        assertArrayEquals(first, verified(attached.getSignedData(), null).get_content_data());

        byte[] second = "Договір № 2".getBytes(UTF_8);
        // No pin call follows: the PIN entered for form-2 still holds in this session, so only the
        // confirmation is asked.
        dispatcher.request(request("form-3", SignType.FORM, false, second));
        answer(TEXTS.getString("confirmDocSign"), ButtonType.OK);
        SignDataInfo detached = signed("form-3");
        assertArrayEquals(second, detached.getDataToSign());
        verified(detached.getSignedData(), second);

        dispatcher.request(request("form-4", SignType.FORM, true, second));
        // Cancelling the confirmation sends a CANCELED reply, not silence.
        answer(TEXTS.getString("confirmDocSign"), ButtonType.CANCEL);
        assertEquals(OperationStatus.CANCELED, dispatcher.reply("form-4").getStatus());
    }

    @Test
    @Order(8)
    void aBatchOfFormsIsSignedAndTheUserIsAskedOncePerGroup() throws Exception {
        reconnect();
        List<byte[]> forms = List.of("Платіжка 1".getBytes(UTF_8), "Платіжка 2".getBytes(UTF_8), "Платіжка 3".getBytes(UTF_8));
        // The data is null because a batch carries its forms in dataList.
        SignDataInfo batch = request("batch-1", SignType.FORM_BATCH, true, null);
        batch.setGroupId("group-1");
        batch.setDataList(List.of(new FormData("p1", forms.get(0), null), new FormData("p2", forms.get(1), null)));
        dispatcher.request(batch);
        // the same group again, before the user has answered: signed without asking
        batch.setDataId("batch-2");
        batch.setAttached(false);
        batch.setDataList(List.of(new FormData("p3", forms.get(2), null)));
        dispatcher.request(batch);
        // One confirmation and one PIN cover both requests of the group.
        answer(TEXTS.getString("confirmBatchDocSign"), ButtonType.OK);
        pin(PIN);
        List<FormData> signed = signed("batch-1").getDataList();
        // The two forms of batch-1 are attached, so each signature's content is compared with its
        // form.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(forms.get(i), verified(signed.get(i).getSignedData(), null).get_content_data());
        }
        // batch-2 was detached, so its one signature is verified over the third form.
        verified(signed("batch-2").getDataList().get(0).getSignedData(), forms.get(2));
    }

    @Test
    @Order(9)
    void aFileChosenInTheFileConfirmDialogIsSignedAndACanceledOneIsReplied() throws Exception {
        reconnect();
        Path file = contract();
        dispatcher.request(request("file-1", SignType.FILE, false, null));
        // The file request opens a confirm window titled with this literal, in which the user
        // picks the file.
        Window confirm = window(titled("Підпис файлу"));
        chooseAndSign(confirm, file);
        pin(PIN);
        SignDataInfo reply = signed("file-1");
        assertEquals(file.getFileName().toString(), reply.getFileName());
        // dataToSign in the reply holds the file's bytes compressed, so they are decompressed
        // before comparing.
        assertArrayEquals(Files.readAllBytes(file), ByteUtils.decompress(reply.getDataToSign()));
        verified(reply.getSignedData(), Files.readAllBytes(file));

        dispatcher.request(request("file-2", SignType.FILE, false, null));
        // Matches a second confirm window, excluding the first in case that one still shows; its
        // cancel sends CANCELED.
        click(window(titled("Підпис файлу").and(w -> w != confirm)), TEXTS.getString("cancel"));
        assertEquals(OperationStatus.CANCELED, dispatcher.reply("file-2").getStatus());
    }

    @Test
    @Order(10)
    void theHashOfAFileIsSignedAndTheSignatureVerifiesOverTheFile() throws Exception {
        reconnect();
        byte[] data = Files.readAllBytes(contract());
        // The request carries only the hash of the file, computed with G3411Hash over all its
        // bytes.
        G3411Hash hash = new G3411Hash();
        hash.Update(data, 0, data.length);
        hash.Final();
        dispatcher.request(request("hash-1", SignType.FILE_HASH, false, hash.GetHash()));
        answer(TEXTS.getString("confirmFileSign"), ButtonType.OK);
        pin(PIN);
        // The signature verifies over the full file even though only its hash was sent, so the
        // client signed the hash as the digest.
        verified(signed("hash-1").getSignedData(), data);
    }

    @Test
    @Order(11)
    void signatureType2AddsTheSignatureAndContentTimestampsOfTheTsa() throws Exception {
        reconnect();
        SignDataInfo request = request("stamped-1", SignType.FORM, true, "Договір з позначками часу".getBytes(UTF_8));
        // Signature type 2 with both timestamp flags asks the client to add a signature timestamp
        // and a content timestamp.
        request.setSignatureType(2);
        request.setSignatureTimeStamp(true);
        request.setContentTimeStamp(true);
        dispatcher.request(request);
        answer(TEXTS.getString("confirmDocSign"), ButtonType.OK);
        pin(PIN);
        CCX509SignerInfo signer = verified(signed("stamped-1").getSignedData(), null).get_signer_info(0);
        // Both options make verification fail if the timestamp is absent, so a true result proves
        // both were added.
        assertTrue(signer.verify(SignatureVerifyOptions.getBuilder()
                .setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
                .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT).build()));
        assertEquals(1, signer.getSignatureTimestamps().size());
        assertEquals("Stand-in TSA", signer.getContentTimestamp().getSignerInfo().get_signing_certificate_info().getCN());
    }

    @Test
    @Order(12)
    void theCertificateListIsShownAndTheUserIdIsCopied() throws Exception {
        reconnect();
        // The certificate button opens the same list as a connect, but its Ok button stays hidden
        // and it is closed with Cancel.
        fire("#certificateBtn");
        Window list = window(titled(TEXTS.getString("certList")));
        assertEquals(List.of(USER), subjects(list));
        Button ok = button(list, "Ok");
        assertFalse(onFx(ok::isVisible));
        click(list, "Cancel");

        fire("#getIdBtn");
        String userId = CurrentUser.INSTANCE.get().getUserId();
        // The clipboard is filled asynchronously, so the test polls it on the FX thread until it
        // holds the user id.
        waitFor(() -> onFx(() -> userId.equals(Clipboard.getSystemClipboard().getString())));
        // The copied id must equal the one the dispatcher registered for the session.
        assertEquals(userId, dispatcher.sessions().get(0).get("userId").asText());
    }

    /**
     * The settings button shows only on 32-bit x86; pressed here all the same, its dialog saves the
     * NBU key, which is offered and connects; signing with it goes as far as loading SecLib02.
     */
    @Test
    @Order(13)
    void theNbuSettingsDialogSavesTheKeyThatConnectsAndSignsThroughSecLib02() throws Exception {
        // Disconnects first if a session is open, so that the next connect offers the saved key.
        if (USER.equals(text("#connectionText"))) {
            pressConnect(TEXTS.getString("switchedOff"));
        }
        fire("#settingsBtn");
        Window settings = window(titled("Параметри підпису НБУ"));
        String keys = Paths.get("").toAbsolutePath().toString();
        onFx(() -> {
            // The first .text-field found takes the key directory and the second the key name.
            List<Node> fields = new ArrayList<>(settings.getScene().getRoot().lookupAll(".text-field"));
            ((TextField) fields.get(0)).setText(keys);
            ((TextField) fields.get(1)).setText(NBU_KEY);
            return null;
        });
        click(settings, "OK");
        // Saving is asynchronous, so the test waits for the file and then reads it back through
        // the service.
        waitFor(() -> Files.exists(nbuSettings()));
        assertEquals(NBU_KEY, new NbuPropertiesServiceImpl().loadProperties().getPrivateKeyName());

        fire("#connectBtn");
        // Among the offered entries, which again include the token's two USER entries, NBU_KEY is
        // chosen.
        choose(NBU_KEY, USER, NBU_KEY);
        waitFor(() -> NBU_KEY.equals(text("#connectionText")));
        // The session is registered with the issuer taken from the NBU key.
        assertEquals("НБУ", session().get("certificateIssuer").asText());
        SignDataInfo request = request("nbu-1", SignType.FORM, true, "Звіт".getBytes(UTF_8));
        // Signature type 0 takes the NBU signing path.
        request.setSignatureType(0);
        dispatcher.request(request);
        answer(TEXTS.getString("confirmDocSign"), ButtonType.OK);
        pin("nbu-password");
        // The alert ends the attempt, and the reply carries no signed data.
        answer("Для підпису НБУ потрібно використовувати х86 версію додатку", ButtonType.OK);
        assertNull(dispatcher.reply("nbu-1").getSignedData());
        pressConnect(TEXTS.getString("switchedOff"));
    }

    @Test
    @Order(14)
    void aFileWhoseSigningFailsShowsTheErrorAndIsRepliedError() throws Exception {
        // This connect offers NBU_KEY too, because test 13 left its settings in place.
        fire("#connectBtn");
        choose(USER, USER, NBU_KEY);
        waitFor(() -> USER.equals(text("#connectionText")));
        // Only waits for the dispatcher to register the session before the file request.
        session();
        Path file = contract();
        dispatcher.request(request("file-3", SignType.FILE, false, null));
        Window confirm = window(titled("Підпис файлу"));
        chooseAndSign(confirm, file);
        pin("0000");
        // The error dialog is found by its content text alone, since the whole text is not fixed.
        Window error = window(w -> w.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) w.getScene().getRoot()).getContentText().contains("Невірний ПІН-код"));
        Platform.runLater(((Button) ((DialogPane) error.getScene().getRoot()).lookupButton(ButtonType.OK))::fire);
        // A failed file signature is replied as ERROR.
        assertEquals(OperationStatus.ERROR, dispatcher.reply("file-3").getStatus());
    }

    @Test
    @Order(15)
    void theClientReconnectsWhenTheDispatcherIsBackAfterAShortOutage() throws Exception {
        // restarted gives a new dispatcher that replaces the shared one, so later helpers and
        // stopTheDispatcher use it.
        dispatcher = dispatcher.restarted();
        // Passes once the client has registered again with the new dispatcher; the window still
        // shows USER as connected.
        session();
        assertEquals(USER, text("#connectionText"));
    }

    @Test
    @Order(16)
    void aTokenMadeAfterTheLastSearchIsFoundThroughTheTellipseLibrary() throws Exception {
        Files.deleteIfExists(nbuSettings());
        // The test removes the usual library link and copies the same softhsm2 library under
        // another name.
        Path libraries = Paths.get("lib/linux");
        Files.delete(libraries.resolve("Av337CryptokiD_x64.so"));
        // a copy, not a link: the loader holds it apart from the module already loaded through the other name
        Files.copy(Paths.get("/usr/lib/softhsm/libsofthsm2.so"), libraries.resolve("plcpkcs11_x64.so"));
        try {
            // Connects and disconnects before the second token exists, so that token is made after
            // the client's last search.
            reconnect();
            pressConnect(TEXTS.getString("switchedOff"));
            initToken("second");
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
            command.addAll(Arrays.asList(System.getProperty("jdk.internals").split(" ")));
            // TestPki runs as its own program with the CA base URL, the subject, the token label
            // and the PIN; it must exit with 0.
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), TestPki.class.getName(),
                    ca.ocspUrl().replace("/ocsp", ""), "Second User", "second", PIN));
            assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
            fire("#connectBtn");
            Window list = window(titled(TEXTS.getString("certList")));
            // Compared as sets because the order of entries across the two libraries is not fixed.
            assertEquals(Set.of(USER, "Second User"), Set.copyOf(subjects(list)));
            click(list, "Cancel");
        } finally {
            // finally restores the usual link, so the library setup is back as before even if the
            // test fails.
            Files.delete(libraries.resolve("plcpkcs11_x64.so"));
            Files.createSymbolicLink(libraries.resolve("Av337CryptokiD_x64.so"), Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
        }
    }

    /** A softhsm2 token with the test's PIN as user and SO PIN. */
    private static void initToken(String label) throws Exception {
        // --free takes the first free slot. The same PIN serves as user PIN and SO PIN, and a
        // non-zero exit fails the test.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label,
                "--pin", PIN, "--so-pin", PIN).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, init.waitFor());
    }

    private static Path nbuSettings() {
        // The client's NBU settings file in the home directory; the tests create it, read it and
        // delete it.
        return Paths.get(FileUtils.getHomeDir(), NbuPropertiesServiceImpl.NBU_SETTINGS_JSON);
    }

    private static Path contract() throws Exception {
        Path file = Paths.get("contract.txt").toAbsolutePath();
        // One hundred lines of text, rewritten on every call with the same content.
        Files.writeString(file, "Договір поставки у файлі\n".repeat(100));
        return file;
    }

    private static SignDataInfo request(String dataId, SignType type, boolean attached, byte[] data) {
        // Signature type 1 is the default here; tests that need another type set it on the
        // returned object.
        return SignDataInfo.builder().dataId(dataId).description("Запит " + dataId).type(type).isAttached(attached)
                .signatureType(1).dataToSign(data).build();
    }

    private static SignDataInfo signed(String dataId) throws Exception {
        SignDataInfo reply = dispatcher.reply(dataId);
        assertEquals(OperationStatus.SIGNED, reply.getStatus());
        return reply;
    }

    /** The signature opened and verified by the library (over data when detached). */
    private static SignedDocument verified(byte[] signedData, byte[] data) throws Exception {
        if (verifier == null) {
            // Built once, on first use, with a "Dispatcher" user from the same CA, and then shared
            // by all later calls.
            verifier = TestPki.context(ca, TestPki.user(ca, "Dispatcher"));
        }
        // The replies carry the signature compressed, so it is decompressed before opening.
        SignedDocument document = verifier.open_signed_document(ByteUtils.decompress(signedData));
        // With data, verification runs over the given stream, as for detached signatures; without
        // it, over the content inside the signature.
        assertTrue(data == null ? document.verify_signature(0) : document.verify_signature(0, new ByteArrayInputStream(data)));
        // Every signature must name USER as signer, which is why the NBU path is never passed
        // here.
        assertEquals(USER, document.get_signer_info(0).get_signing_certificate_info().getCN());
        return document;
    }

    /** A new session with the user's key container, so that the first signature asks for the PIN. */
    private static void reconnect() throws Exception {
        // Disconnects only when connected; otherwise a connect press alone gives the new session.
        if (USER.equals(text("#connectionText"))) {
            pressConnect(TEXTS.getString("switchedOff"));
        }
        pressConnect(USER);
    }

    /**
     * Presses the connect button and waits for the connection text that follows and, on a
     * connection, for the stand-in to register the session.
     */
    private static void pressConnect(String then) throws Exception {
        fire("#connectBtn");
        waitFor(() -> then.equals(text("#connectionText")));
        // After a connect, the test also waits for the dispatcher's session; after a disconnect,
        // until the dispatcher has none left. Any other text ends the wait as soon as it shows.
        if (USER.equals(then)) {
            session();
        } else if (TEXTS.getString("switchedOff").equals(then)) {
            waitFor(() -> dispatcher.sessions().isEmpty());
        }
    }

    /** The client's session at the stand-in, which registers it after the window shows the connection. */
    private static JsonNode session() throws Exception {
        // Returns the first registered session, polling while the list is empty.
        return waitFor(() -> dispatcher.sessions().isEmpty() ? null : dispatcher.sessions().get(0));
    }

    private static String text(String id) throws Exception {
        return onFx(() -> ((Text) mainStage.getScene().lookup(id)).getText());
    }

    /** Presses a button of the main window, without waiting for what it opens. */
    private static void fire(String id) throws Exception {
        // The button is found on the FX thread, but the press is only posted. The test can then
        // answer a dialog the press opens while the press's handler is still running.
        ButtonBase button = onFx(() -> (ButtonBase) mainStage.getScene().lookup(id));
        Platform.runLater(button::fire);
    }

    private static Window window(Predicate<Window> which) throws Exception {
        // Returns the first showing window matching the predicate, polling while none does.
        return waitFor(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && which.test(w)).findFirst().orElse(null)));
    }

    private static Predicate<Window> titled(String title) {
        return w -> w instanceof Stage && title.equals(((Stage) w).getTitle());
    }

    private static Button button(Window window, String text) throws Exception {
        // If no button has this text, orElseThrow fails inside onFx, and get reports it as an
        // ExecutionException.
        return onFx(() -> window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
    }

    private static void click(Window window, String text) throws Exception {
        Platform.runLater(button(window, text)::fire);
    }

    /** Answers the client's alert whose header, or else text, is this. */
    private static void answer(String text, ButtonType answer) throws Exception {
        // The alert is matched by its header text or, when the header is null, by its content
        // text.
        Window alert = window(w -> w.getScene().getRoot() instanceof DialogPane
                && text.equals(Optional.ofNullable(((DialogPane) w.getScene().getRoot()).getHeaderText())
                .orElse(((DialogPane) w.getScene().getRoot()).getContentText())));
        Platform.runLater(((Button) ((DialogPane) alert.getScene().getRoot()).lookupButton(answer))::fire);
    }

    private static void pin(String pin) throws Exception {
        // Any window that has a password field is taken as the PIN dialog.
        Window dialog = window(w -> w.getScene().lookup(".password-field") != null);
        onFx(() -> {
            ((PasswordField) dialog.getScene().lookup(".password-field")).setText(pin);
            return null;
        });
        click(dialog, "OK");
    }

    private static List<String> subjects(Window certificates) throws Exception {
        // Each item of the table is cast to CertificateInfo and given by its subject name.
        return onFx(() -> ((TableView<?>) certificates.getScene().lookup(".table-view")).getItems().stream()
                .map(item -> ((CertificateInfo) item).getSubjectName()).collect(Collectors.toList()));
    }

    /** Chooses the key of the subject in the certificate dialog of a connect, which offers these. */
    private static void choose(String subject, String... offered) throws Exception {
        Window dialog = window(titled(TEXTS.getString("certList")));
        // The offered list is checked in order. The row chosen is the first one with the subject,
        // so with two USER entries the first is selected.
        assertEquals(Arrays.asList(offered), subjects(dialog));
        onFx(() -> {
            ((TableView<?>) dialog.getScene().lookup(".table-view")).getSelectionModel()
                    .select(Arrays.asList(offered).indexOf(subject));
            return null;
        });
        click(dialog, "Ok");
    }

    /** Chooses the file in the FileConfirm dialog, waits for its name there and presses "sign". */
    private static void chooseAndSign(Window confirm, Path file) throws Exception {
        click(confirm, TEXTS.getString("chooseFile"));
        chooseInTheFileChooser(file);
        // The label shows the chosen file only after the chooser closes, so signing is pressed
        // only once it does.
        waitFor(() -> onFx(() -> confirm.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(label -> ((Label) label).getText().endsWith(file.getFileName().toString()))));
        click(confirm, TEXTS.getString("sign"));
    }

    /** Types the file's path into the desktop's file chooser (a GTK window of class Java) and opens it. */
    private static void chooseInTheFileChooser(Path file) throws Exception {
        String chooser = waitFor(() -> {
            // The visible Java-class window wider than 300 pixels is taken as the chooser. If the
            // output has no WIDTH line, parseInt throws and the whole wait fails.
            for (String id : javaWindows()) {
                String geometry = xdotool("getwindowgeometry", "--shell", id);
                if (Integer.parseInt(geometry.replaceAll("(?s).*WIDTH=(\\d+).*", "$1")) > 300) {
                    return id;
                }
            }
            return null;
        });
        xdotool("windowfocus", "--sync", chooser);
        // Ctrl+L opens the location field of the GTK chooser, into which the path is then typed.
        xdotool("key", "ctrl+l");
        xdotool("type", file.toString());
        waitFor(() -> {
            // Return is pressed again every half second until the chooser's window id no longer
            // shows.
            xdotool("key", "Return");
            Thread.sleep(500);
            return !javaWindows().contains(chooser);
        });
    }

    private static List<String> javaWindows() throws Exception {
        // xdotool prints one window id per line.
        return xdotool("search", "--onlyvisible", "--class", "^Java$").lines().collect(Collectors.toList());
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process; the exit
        // code is not checked.
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        process.waitFor();
        return output;
    }

    private static void clickTrayItem(String textKey) throws Exception {
        // The first tray icon is used; with none, this throws instead of failing with the message
        // below.
        TrayIcon trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu menu = trayIcon.getPopupMenu();
        for (int index = 0; index < menu.getItemCount(); index++) {
            MenuItem item = menu.getItem(index);
            // Items are matched by their localized label.
            if (item.getLabel().equals(TEXTS.getString(textKey))) {
                // Listeners are called on the AWT event thread with a synthetic event, just as a
                // menu click would call them.
                EventQueue.invokeAndWait(() -> {
                    for (ActionListener listener : item.getActionListeners()) {
                        listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
                    }
                });
                return;
            }
        }
        throw new AssertionError("No tray menu item " + TEXTS.getString(textKey));
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // Before the FX toolkit has started, runLater throws IllegalStateException, which the
        // startup poll relies on.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // get waits at most 10 seconds. A busy FX thread gives a TimeoutException, and an
        // exception from the call comes back wrapped in an ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls until the condition gives a value other than null or false.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // A deadline of 90 seconds, polled every 50 ms. An exception from the condition ends the
        // wait at once rather than being retried.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            // Booleans and objects both work as conditions: null and false mean not yet, and
            // anything else is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
}
