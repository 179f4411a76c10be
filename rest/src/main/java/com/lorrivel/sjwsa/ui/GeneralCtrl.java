package com.lorrivel.sjwsa.ui;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.stage.Stage;

/**
 * Базовый класс для всех контроллеров визуальных компонентов приложения.
 *
 */
public abstract class GeneralCtrl {


    /**
     * ConcurrentHashMap rejects null, so setActionHandler with a null handler throws
     * NullPointerException.
     */
    private final Map<Integer, ActionHandler> actionHandlers = new ConcurrentHashMap<>();

    /**
     * Ссылка на главное окно приложения.
     */
    protected static Stage primaryStage;

    /**
     * Устанавливает ссылку на главное окно приложения (Stage).
     */
    public final static void setPrimaryStage(Stage aStage) {
        // Static, so every controller shares the one stage set by App.start.
        primaryStage = aStage;
    }

    /**
     * Наследники должны реализовать методы связанные с локализацией
     * визульного компонента.
     */
    public abstract void localizationRoutine();

    /**
     * Subclasses that override this must call super so localization still runs.
     */
    protected void initialize() {
        localizationRoutine();
    }

    protected final void performActionHandler(int aActionId) {
        // An action id with no registered handler is silently ignored.
        ActionHandler ah = actionHandlers.getOrDefault(aActionId, null);
        if (ah == null) {
            return;
        }
        ah.handle();
    }

    protected final String getLocalizatedString(String aString) {
        // Keys are looked up for the concrete controller class, not for GeneralCtrl.
        return ResourceHelper.getInstance().getLocalizedString(this.getClass(), aString);
    }

    public final void setActionHandler(int aActionId, ActionHandler aHandler) {
        actionHandlers.put(aActionId, aHandler);
    }

    /**
     * Функцональный интерфейс.
     */
    @FunctionalInterface
    public interface ActionHandler {
        void handle();
    }
}
