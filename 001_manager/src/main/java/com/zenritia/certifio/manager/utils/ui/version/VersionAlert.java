/*
 * Confirmation alert that offers an update, with localized texts and an optional window icon;
 * choosing the update button opens the localized download link in the system browser. init creates
 * the two ButtonType fields that handleResult later compares by reference, so handleResult depends
 * on init having run first, which AbstractCFMAlert.show guarantees.
 */
package com.zenritia.certifio.manager.utils.ui.version;

import com.zenritia.certifio.manager.services.Language;
import com.zenritia.certifio.manager.utils.ui.AbstractCFMAlert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class VersionAlert extends AbstractCFMAlert {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionAlert.class);

    private final Language language;
    private final Resource icon;

    /**
     * Set by init and compared by reference in handleResult; each init call makes a fresh pair.
     */
    private ButtonType update;
    private ButtonType ignore;

    public VersionAlert(final Language aLanguage) {
        this(aLanguage, null);
    }

    public VersionAlert(final Language aLanguage, final Resource aIcon) {
        language = aLanguage;
        icon = aIcon;
    }

    @Override
    public Alert init() {
        update = new ButtonType(language.getI18nText("update.dialog.update.button"), ButtonBar.ButtonData.YES);
        ignore = new ButtonType(language.getI18nText("update.dialog.ignore.button"), ButtonBar.ButtonData.NO);
        // Passing the buttons to the constructor replaces the default OK and Cancel buttons of a
        // confirmation alert.
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, language.getI18nText("update.dialog.text.content"), update, ignore);
        alert.setTitle(language.getI18nText("update.dialog.text.title"));
        alert.setHeaderText(language.getI18nText("update.dialog.text.header"));

        final DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setMaxWidth(500);

        // The dialog pane's window is the alert's Stage, which gives access to always-on-top and
        // the icon list.
        final Stage stage = (Stage) dialogPane.getScene().getWindow();
        stage.setAlwaysOnTop(true);
        if (icon != null) {
            try {
                stage.getIcons().add(new Image(icon.getInputStream()));
            } catch (Exception e) {
                // A missing or unreadable icon is only logged, so the alert is still shown.
                LOGGER.warn("Application icon is missing", e);
            }
        }
        return alert;
    }

    @Override
    public void handleResult(final Optional<ButtonType> aButtonSelected) {
        // Checks if the button is the update button
        if (aButtonSelected.orElse(ignore) == update) {
            openBrowser();
        }
    }

    private void openBrowser() {
        // When the platform cannot browse, choosing update does nothing and nothing is logged.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            final String url = language.getI18nText("update.dialog.hyperlink");
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException e) {
                LOGGER.error("Impossible to open the download url", e);
            } catch (URISyntaxException e) {
                LOGGER.error("The download url is incorrect {}", url, e);
            }
        }
    }
}
