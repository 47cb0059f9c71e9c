/*
 * Runs an alert on the JavaFX application thread: the subclass's init builds the Alert,
 * showAndWait blocks until the user closes it, and the chosen button is passed to handleResult.
 */
package com.zenritia.certifio.manager.utils.ui;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCFMAlert implements CFMAlert {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCFMAlert.class);

    @Override
    public void show() {
        // This is a JavaFX alert, it needs to be displayed in the JavaFX application thread
        Platform.runLater(() -> {
            try {
                final Alert alert = init();
                final Optional<ButtonType> result = alert.showAndWait();
                handleResult(result);
            } catch (Exception e) {
                LOGGER.error("An error occured while displaying an alert", e);
            }
        });

    }
}
