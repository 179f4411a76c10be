/*
 * Runs work on the JavaFX application thread and blocks the caller until it is done.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class FxUtils {

    /**
     * Runs the action on the FX application thread and waits until it has finished.
     */
    public static void runAndWait(Runnable action) {
        // Already on the FX thread: waiting on the latch here would block the thread that has to
        // run the action, so it runs directly.
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                // Counted down in finally, so an exception in the action cannot leave the caller
                // blocked forever. The exception goes to the FX thread, not to the caller.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns, possibly before the
            // action has run.
            Thread.currentThread().interrupt();
        }
    }
}
