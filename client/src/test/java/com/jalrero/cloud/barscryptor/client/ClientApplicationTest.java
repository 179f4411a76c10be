package com.jalrero.cloud.barscryptor.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.ui.UIConst;
import com.jalrero.cloud.barscryptor.client.utils.Utf8Control;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.usb.UsbDevice;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.usb4java.javax.Services;

/**
 * The client's jobs, started once by ClientApplication.main in this JVM: the start, a refused
 * second start, the tray, the log files and the USB listener. The working directory (surefire's
 * target/test-run) gets application.yml and a softhsm2 token linked as ./lib/linux/Av337CryptokiD_x64.so;
 * the display needs a system tray (.ci/run starts trayer on Xvfb).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientApplicationTest {
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("locales", new Locale("ua"), new Utf8Control());
    private static final AtomicBoolean preloaderShown = new AtomicBoolean();
    private static Stage mainStage;

    @BeforeAll
    static void startTheClient() throws Exception {
        Path run = Paths.get("").toAbsolutePath();
        Files.copy(Paths.get("../../application.yml"), run.resolve("application.yml"), REPLACE_EXISTING);
        Path tokens = run.resolve("tokens");
        if (Files.exists(tokens)) {
            try (Stream<Path> files = Files.walk(tokens)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(run.resolve("softhsm2.conf"), "directories.tokendir = " + tokens + "\n");
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "client-test",
                "--pin", "12345678", "--so-pin", "12345678").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, init.waitFor());
        Path library = run.resolve("lib/linux/Av337CryptokiD_x64.so");
        Files.createDirectories(library.getParent());
        Files.deleteIfExists(library);
        Files.createSymbolicLink(library, Paths.get("/usr/lib/softhsm/libsofthsm2.so"));

        Thread launcher = new Thread(() -> ClientApplication.main(new String[0]));
        launcher.setDaemon(true);
        launcher.start();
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
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    @Order(2)
    void aSecondStartIsRefusedWithTheClientsMessage() throws Exception {
        List<String> modulePath = new ArrayList<>();
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("org/openjfx") ? modulePath : classPath).add(entry);
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "--module-path", String.join(File.pathSeparator, modulePath),
                "--add-modules", "javafx.controls,javafx.fxml,javafx.media",
                "--add-exports", "javafx.graphics/com.sun.javafx.application=ALL-UNNAMED"));
        command.addAll(Arrays.asList(System.getProperty("jdk.internals").split(" ")));
        command.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, classPath), ClientApplication.class.getName()));
        Process second = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            CompletableFuture<String> refusal = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader output = new BufferedReader(new InputStreamReader(second.getInputStream(), UTF_8))) {
                    return output.lines().filter(line -> line.contains("DialogUtils")).findFirst().orElse("");
                } catch (Exception e) {
                    return e.toString();
                }
            });
            assertTrue(refusal.get(90, TimeUnit.SECONDS).endsWith(": " + TEXTS.getString("appAlreadyRun")));
        } finally {
            second.destroyForcibly().waitFor();
        }
        assertTrue(onFx(mainStage::isShowing));
    }

    @Test
    @Order(3)
    void closedToTheTrayTheWindowOpensAgainFromTheTrayMenu() throws Exception {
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
        Path opened = Paths.get("opened-log");
        Files.deleteIfExists(opened);
        clickTrayItem("viewLogFiles");
        waitFor(() -> Files.exists(opened) && Files.size(opened) > 0);
        Path logFile = Paths.get(System.getProperty("LOG_FILE"));
        assertEquals(Files.readAllLines(logFile).get(0), Files.readAllLines(opened).get(0));
    }

    @Test
    @Order(5)
    void theUsbListenerConnectsOnATokenAttachedAndDisconnectsWhenTheUsersTokenIsDetached() throws Exception {
        UsbServices services = UsbHostManager.getUsbServices();
        assertInstanceOf(Services.class, services);
        UsbDevice token = (UsbDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UsbDevice.class},
                (proxy, method, args) -> method.getName().equals("toString") ? "test token" : method.getName().equals("isUsbHub") ? false : null);
        Method attached = Services.class.getDeclaredMethod("usbDeviceAttached", UsbDevice.class);
        attached.setAccessible(true);
        attached.invoke(services, token);
        // the connect that the attached token starts finds no certificate on it
        waitFor(() -> onFx(() -> ((Text) mainStage.getScene().lookup("#connectionText")).getText()
                .equals(TEXTS.getString("tokenNotConnected"))));

        CurrentUser.INSTANCE.get().setUserId("test user");
        CurrentUser.INSTANCE.get().setDevice("@. another token");
        Method detached = Services.class.getDeclaredMethod("usbDeviceDetached", UsbDevice.class);
        detached.setAccessible(true);
        detached.invoke(services, token);
        waitFor(() -> CurrentUser.INSTANCE.get().getUserId() == null);
    }

    private static void clickTrayItem(String textKey) throws Exception {
        TrayIcon trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu menu = trayIcon.getPopupMenu();
        for (int index = 0; index < menu.getItemCount(); index++) {
            MenuItem item = menu.getItem(index);
            if (item.getLabel().equals(TEXTS.getString(textKey))) {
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
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls until the condition gives a value other than null or false.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
}
