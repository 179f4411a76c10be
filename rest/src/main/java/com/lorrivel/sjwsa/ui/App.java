/*
 * Starts the desktop application. main registers the shared model and task manager with
 * ServiceManager, denies a fixed set of features, and starts the model. It then checks a local
 * port and the optional key-generation proxy, and stores both results in static flags. JavaFX's
 * launch then calls start on the FX thread, which reads those flags to warn and possibly exit,
 * loads the primary FXML scene, sizes and shows the window, and passes close requests to the
 * scene's controller. The static flags are the only link between main and start, so both checks
 * must finish before launch.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.model.SjwsaModelService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Основная точка запуска графического интерфейса приложения.
 */
public class App extends Application {
    /**
     * Номер порта используемый приложением.
     * Предназначен для предотвращения множественного запуска данного приложения.
     */
    private static final int MULTIPLY_INSTANCE_PREVENT_SOCKET = 40001;

    /**
     * Главное окно приложения.
     */
    private Stage primaryStage;

    /**
     * Управляющий класс для главного окна приложения.
     */
    private PrimarySceneCtrl primaryCtrl;

    /**
     * Флаг достаточности сетевых ресурсов дл запуска экземпляра приложения. True если уже используемый порт не позволит без проблем запускаться.
     */
    private static boolean multiplyInstanceFlag = false;

    /**
     * Флаг доступности Прокси центра генерации ключей.
     */
    private static boolean keyGenerationProxyIsAvailable = false;

    /**
     *  Точка запуска приложения.
     */
    public static void main(String[] args) {
        // These five features are always denied in this application; the set is handed to the
        // model before the model is started.
        Set<EApplicationFeature> deniedOptions = new HashSet<>();
        deniedOptions.add( EApplicationFeature.KEYS_GENERATION_OPT );
        deniedOptions.add( EApplicationFeature.KEYS_CHANGE_OPT );
        deniedOptions.add( EApplicationFeature.START_KEYS_CHANGE_OPT );  /* Start KeysChange */
        deniedOptions.add( EApplicationFeature.DECRYPT );
        deniedOptions.add( EApplicationFeature.ENCRYPT );

        // The model is registered with ServiceManager first because start later reaches it only
        // through ServiceManager.getModel().
        IModel m = SjwsaModelService.getInstance1();
        /* Устанавливаем модель для всех менеджеров */
        ServiceManager.setModel( m );
        /* Устанавливаем TaskManger с которым будут работать клиенты */
        ServiceManager.setTaskManager( TaskManagerService.getInstance1() );
        /* Устанавливаем отказанные возможности приложения для системы */
        m.setDeniedApplicationFeatures( deniedOptions );
        // Устанавливаем параметры приложения, полученные из командной строки.
        m.setCommandLineProperties( args );

        // Запуск модели
        m.start();

        // Binding the fixed local port acts as a single-instance lock. A SocketException, such as
        // the port already being bound by another running copy, only sets the flag, and start
        // reports it. Any other IOException aborts with exit status 1.
        try {
            // Try bind port, to prevent multiply instance
            ServerSocket ss = new ServerSocket();
            ss.bind( new InetSocketAddress("localhost", MULTIPLY_INSTANCE_PREVENT_SOCKET));
        } catch  (SocketException e ) {
            multiplyInstanceFlag = true;
        } catch (IOException e ) {
            e.printStackTrace();
            System.exit(1);
        }

        // Runs only when the model has a proxy URL configured. A plain TCP connect with a 3000 ms
        // timeout decides availability, and any failure leaves the flag false.
        m.getKeyGenerationProxy().ifPresent(p->{
            try ( Socket socket = new Socket(); ) {
                URL url = m.getKeyGenerationProxy().get();
                // getPort() returns -1 when the URL has no explicit port, so the protocol default
                // is used, for example 443 for an https URL.
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort()==-1?url.getDefaultPort():url.getPort()), 3000);
                keyGenerationProxyIsAvailable = true;
            } catch (Exception e){
                keyGenerationProxyIsAvailable = false;
            }
        });
        // launch blocks and later calls start on the JavaFX application thread, so both flags are
        // already set when start reads them.
        launch(args);
    }

    @Override
    public void start(Stage aPrimaryStage) throws IOException {
        // A second instance shows the port number in a modal warning, then exits with status 0
        // before any scene is built.
        if  (multiplyInstanceFlag) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(primaryStage);
            alert.setTitle(UiHelper.getApplicationTitle());
            alert.setHeaderText(ResourceHelper.getInstance().getLocalizedString( App.class, "cantRunApplication"));
            Label contentText = new Label(String.format(ResourceHelper.getInstance().getLocalizedString( App.class, "networkPortBusy"), MULTIPLY_INSTANCE_PREVENT_SOCKET));
            contentText.setWrapText(true);
            alert.getDialogPane().setContent(contentText);
            alert.showAndWait();
            Platform.exit();
            System.exit(0);
        }

        // An unreachable proxy only warns and logs; startup continues.
        if (ServiceManager.getModel().getKeyGenerationProxy().isPresent() && !keyGenerationProxyIsAvailable){
            String message = ResourceHelper.getInstance().getLocalizedString( App.class, "keyGenerationProxyIsUnavailable");
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(primaryStage);
            alert.setTitle(UiHelper.getApplicationTitle());
            alert.setContentText(message);
            alert.setHeaderText(null);
            alert.showAndWait();
            LoggerHelper.getLogger().warn(message);
        }

        // The static stage is set before the FXML is loaded, so controllers created by the loader
        // can already use it.
        GeneralCtrl.setPrimaryStage(aPrimaryStage);

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation( this.getClass().getClassLoader().getResource("ui-fx-ctrl/primary-scene.fxml") );

        // Может выбрасывать исключение IOException.
        Parent root = loader.load();
        // The controller is kept so the close handler registered below can reach it.
        primaryCtrl = loader.getController();

        Image appIcon = new Image(this.getClass().getClassLoader().getResourceAsStream("app-icon.png"));
        /**
         * Установка иконки приложения в левой части главного заголовка окна.
         */
        aPrimaryStage.getIcons().add(appIcon);

        /**
         * Установка заголовка приложения.
         */
        aPrimaryStage.setTitle(UiHelper.getApplicationTitle());
        // The scene starts at 600 by 415.
        aPrimaryStage.setScene(new Scene(root, 600, 415));
        aPrimaryStage.show();

        // The real window size is known only after show(), so the minimum size is locked to it and
        // resizing is turned off.
        aPrimaryStage.setMinWidth(aPrimaryStage.getWidth());
        aPrimaryStage.setMinHeight(aPrimaryStage.getHeight());
        aPrimaryStage.setResizable(false);

        // Close requests go to the controller, which gets the event and, as with any JavaFX close
        // request, can consume it to keep the window open.
        aPrimaryStage.setOnCloseRequest((WindowEvent event) -> {
            primaryCtrl.preCloseApplication(event);
        });

        primaryStage = aPrimaryStage;

        LoggerHelper.getLogger().info(CCX509Context.get_version());
    }
}
