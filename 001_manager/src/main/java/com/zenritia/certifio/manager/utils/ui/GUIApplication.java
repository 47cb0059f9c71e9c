/*
 * JavaFX Application that a caller runs on its own thread through run, which calls launch; start
 * keeps the primary stage, adds the icon if one was set, and releases the ready latch.
 * setReadySignal must be called before run, because both start and the restart path count that
 * latch down. The fields are static because launch builds its own instance of the class, so only
 * static state reaches start.
 */
package com.zenritia.certifio.manager.utils.ui;

import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * JavaFX application.
 * This is the application running on another thread
 */
public class GUIApplication extends Application implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIApplication.class);

    private static Stage guiStage;
    private static CountDownLatch readySignal;
    private static Resource icon;

    @Override
    public void start(final Stage aPrimaryStage) throws Exception {
        guiStage = aPrimaryStage;

        // Disable implicit exit. Prevent javafx to think that all windows are closed
        Platform.setImplicitExit(false);
        try {
            if (icon != null) {
                guiStage.getIcons().add(new Image(icon.getInputStream()));
            }
        } finally {
            // Counted down in finally, so waiting callers are released even if reading the icon
            // throws.
            readySignal.countDown();
        }
    }

    public static void setReadySignal(final CountDownLatch aReadySignal) {
        readySignal = aReadySignal;
    }

    public static void setIcon(final Resource aIcon) {
        icon = aIcon;
    }

    @Override
    public void run() {
        try {
            launch();
        } catch (IllegalStateException e) {
            // may occured when restarting the application if javafx is already started
            LOGGER.debug("JavaFx already started, could be caused by a restart, the javafx application is ready", e);
            // start is not called again on this path, so waiting callers must be released here.
            readySignal.countDown();
        }
    }

    public Stage getGuiStage() {
        return guiStage;
    }

    public void clear() {
        guiStage.setScene(null);
    }

    public static void showAlert(final Alert anAlert) {
        anAlert.showAndWait();
    }
}
