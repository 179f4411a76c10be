/*
 * Boots the PCS desktop application. main builds the model, registers it and the task manager with
 * ServiceManager, passes the command line to the model and starts it, and only then launches
 * JavaFX. start loads the key-generation and help FXML and registers three UI callbacks on the
 * model: key generation, key-container choice and certificate maintenance. Each callback runs on
 * the JavaFX thread through onFxThread. The task manager and web service start only after that, so
 * later requests find the dialogs registered. stop shuts the services down in reverse order and
 * exits the JVM.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.pcs.ws.RestWebService;
import com.lorrivel.sjwsa.ui.GeneralCtrl;
import com.lorrivel.sjwsa.ui.KeyGenerationCtrl;
import com.lorrivel.sjwsa.ui.LoginSceneCtrl;
import com.lorrivel.sjwsa.ui.UiHelper;
import com.lorrivel.x509.rest.common.certmaintenance.FxMaintenanceDialog;
import com.lorrivel.x509.rest.common.certmaintenance.SimpleCertificateMaintainer;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.model.PcsModelService;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The start of PCS: its model, the task manager and its web service, with the window that shows
 * what PCS is and the dialogs the web service asks the user through.
 */
public class App extends Application {

    /**
     * Assigned in start; stays null until JavaFX has called start.
     */
    private static HostServices hostServices;

    public static void main(String[] args) {
        IPcsModel m = PcsModelService.getInstance1();
        // start reads the model back from ServiceManager, so it must be registered before launch.
        ServiceManager.setModel(m);
        ServiceManager.setTaskManager(TaskManagerService.getInstance1());
        // The command-line properties reach the model before its start call.
        m.setCommandLineProperties(args);
        m.start();
        launch(args);
    }

    public static HostServices getHostService() {
        return hostServices;
    }

    /**
     * Runs aCall on the JavaFX thread and waits for its answer; empty when it fails.
     */
    private static <T> Optional<T> onFxThread(Callable<Optional<T>> aCall) {
        // The FutureTask lets the calling thread block until the FX thread has run aCall. The
        // caller must not itself be the FX thread: runLater would queue the task behind it, and
        // f.get would never return.
        FutureTask<Optional<T>> f = new FutureTask<>(aCall);
        Platform.runLater(f);
        try {
            // An exception thrown by aCall, or an interruption, is logged and becomes empty.
            // Callers therefore see the same result as when the user cancels.
            return f.get();
        } catch (Exception e) {
            LoggerHelper.getLogger().error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    @Override
    public void start(Stage aPrimaryStage) throws IOException {
        // Stored statically so that getHostService can reach it from outside the Application
        // instance.
        hostServices = getHostServices();
        GeneralCtrl.setPrimaryStage(aPrimaryStage);
        IPcsModel m = (IPcsModel) ServiceManager.getModel();

        FXMLLoader keyGenerationLoader = new FXMLLoader(getClass().getClassLoader().getResource("ui-fx-ctrl/keygeneration-scene.fxml"));
        // load must run before getController; the controller and its pane are kept for every later
        // key-generation request.
        keyGenerationLoader.load();
        KeyGenerationCtrl keyGenerationCtrl = keyGenerationLoader.getController();
        // The data argument is ignored; each request opens the dialog on the FX thread and blocks
        // until the user answers.
        m.registerKeysGenerationRequester(d -> onFxThread(keyGenerationCtrl::getContainerPathAndPassword));
        m.registerKeyContainerChooser(() -> onFxThread(() -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(ResourceHelper.getInstance().getLocalizedString(LoginSceneCtrl.class, "openContainer"));
            // showOpenDialog gives null on cancel, which becomes an empty Optional.
            return Optional.ofNullable(fileChooser.showOpenDialog(aPrimaryStage)).map(File::getAbsolutePath);
        }));
        // The performer is a Consumer, so the Optional wrapping the maintenance result is dropped.
        // The call still blocks until the maintenance dialogs are closed.
        m.registerAdvancedCertMaintenancePerformer(d -> onFxThread(() -> Optional.of(
                new SimpleCertificateMaintainer(d.getContext(), new FxMaintenanceDialog(aPrimaryStage)).performMaintenance())));

        FXMLLoader helpLoader = new FXMLLoader(getClass().getClassLoader().getResource("ui-fx-ctrl/pcs-help-scene.fxml"));
        aPrimaryStage.setScene(new Scene(helpLoader.load()));
        HelpSceneCtrl helpCtrl = helpLoader.getController();
        // The listener may fire off the FX thread, so the relabelling is posted to it. Both
        // controllers and the window title are refreshed.
        ResourceHelper.getInstance().addLocaleChangeListener(e -> Platform.runLater(() -> {
            helpCtrl.localizationRoutine();
            keyGenerationCtrl.localizationRoutine();
            aPrimaryStage.setTitle(UiHelper.getApplicationTitle());
        }));
        aPrimaryStage.setTitle(UiHelper.getApplicationTitle());
        aPrimaryStage.show();

        // Started last, once the window is shown and all callbacks are registered.
        ServiceManager.getTaskManager().start();
        RestWebService.getInstance().start();
    }

    /**
     * Closing the window stops the web service, the task manager and the model.
     */
    @Override
    public void stop() {
        // The web service stops first, so no new request reaches a task manager or model that has
        // already stopped.
        RestWebService.getInstance().stop();
        ServiceManager.getTaskManager().stop();
        ServiceManager.getModel().stop();
        // Ends the JVM even if threads left by the services are still running.
        System.exit(0);
    }
}
