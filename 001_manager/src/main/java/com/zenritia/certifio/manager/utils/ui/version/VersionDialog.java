/*
 * Builds the modal version dialog from an FXML template and a stylesheet on the classpath, hands
 * the product list to the template's controller, and returns the Stage for AbstractCFMDialog.show
 * to display and wait on. A load failure is logged and yields null, which show skips, so no window
 * appears.
 */
package com.zenritia.certifio.manager.utils.ui.version;

import com.zenritia.certifio.manager.services.Language;
import com.zenritia.certifio.manager.services.VersionService;
import com.zenritia.certifio.manager.utils.ui.AbstractCFMDialog;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class VersionDialog extends AbstractCFMDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionDialog.class);

    private final VersionService versionService;
    private final Language language;
    private final ResourceLoader resourceLoader;
    private final Resource icon;
    private final List<ProductDefinition> products;
    /**
     * Passed on to the controller, which hides the remind-later and do-not-warn buttons when it is
     * true.
     */
    private final boolean isForceDisplay;

    public VersionDialog(final ResourceLoader aResourceLoader, final Resource anIcon, final Language aLanguage,
                         final VersionService aVersionService, final List<ProductDefinition> aProducts,
                         final boolean anIsForceDisplay) {
        resourceLoader = aResourceLoader;
        icon = anIcon;
        language = aLanguage;
        products = aProducts;
        versionService = aVersionService;
        isForceDisplay = anIsForceDisplay;
    }

    @Override
    public Stage init() {
        try {
            final Resource template = resourceLoader.getResource("classpath:ui/version/VersionDialog.fxml");
            final Resource css = resourceLoader.getResource("classpath:ui/version/version.css");
            // The loader is kept so that, after load, the controller it created from the template
            // can be fetched.
            final FXMLLoader fxmlLoader = new FXMLLoader(template.getURL());
            final Parent root = fxmlLoader.load();
            final Scene scene = new Scene(root);
            // getURL throws an IOException when the stylesheet cannot be found, which leads to the
            // null return below.
            scene.getStylesheets().add(css.getURL().toString());
            final VersionDialogController controller = fxmlLoader.getController();
            // Must run after load, because initUI fills the controls that load injected into the
            // controller.
            controller.initUI(language, versionService, products, isForceDisplay);
            final Stage stage = new Stage();
            stage.setTitle(language.getI18nText("update.dialog.title"));
            // Application modal: the application's other windows take no input until this stage is
            // closed.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            if (icon != null) {
                try {
                    stage.getIcons().add(new Image(icon.getInputStream()));
                } catch (Exception e) {
                    LOGGER.warn("Application icon is missing", e);
                }
            }
            return stage;
        } catch (IOException e) {
            LOGGER.warn("An error has occured to display the version dialog", e);
            return null;
        }
    }
}
