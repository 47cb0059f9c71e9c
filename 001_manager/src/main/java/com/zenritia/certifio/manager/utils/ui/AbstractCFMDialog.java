package com.zenritia.certifio.manager.utils.ui;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for dialogs: the stage from init is shown modally on the JavaFX application thread.
 */
public abstract class AbstractCFMDialog implements UIElement<Stage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCFMDialog.class);

    @Override
    public void show() {
        // This is a JavaFX dialog, it needs to be displayed in the JavaFX application thread
        Platform.runLater(() -> {
            try {
                final Stage element = init();
                // init may return null when the dialog could not be built; nothing is shown then.
                if (element != null) {
                    element.showAndWait();
                }
            } catch (Exception e) {
                LOGGER.error("An error occured while displaying an alert", e);
            }
        });

    }
}
