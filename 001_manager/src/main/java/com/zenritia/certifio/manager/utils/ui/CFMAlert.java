package com.zenritia.certifio.manager.utils.ui;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * An defined javafx alert.
 * Handle the result of the alert
 */
public interface CFMAlert extends UIElement<Alert> {
    /**
     * Do what must be done after the result is made
     * @param aResult the impact of the alert, may be empty if no result is made
     */
    void handleResult(final Optional<ButtonType> aResult);
}
