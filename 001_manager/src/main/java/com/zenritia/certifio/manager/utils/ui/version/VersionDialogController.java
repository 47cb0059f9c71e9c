/*
 * Fills the version dialog: initUI stores the services and the product list, adds one grid row per
 * product starting at row 1, then sets the localized labels and moves the warning text and the
 * footer below the last product row. The two footer buttons record the user's choice through
 * VersionService and close the window holding the grid. initUI must be called after FXML loading,
 * since it uses the injected controls, and before any click, since the handlers use
 * versionService.
 */
package com.zenritia.certifio.manager.utils.ui.version;

import com.zenritia.certifio.manager.services.Language;
import com.zenritia.certifio.manager.services.VersionService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

public class VersionDialogController implements Initializable {

    private Language language;
    private VersionService versionService;
    private List<ProductDefinition> products;
    /**
     * When true, the dialog offers no remind-later or do-not-warn button.
     */
    private boolean isForceDisplay = false;

    @FXML
    private GridPane productsGrid;

    @FXML
    private Text softwareText;

    @FXML
    private Text installedText;

    @FXML
    private Text availableText;

    @FXML
    private GridPane footer;

    @FXML
    private Button doNotWarn;

    @FXML
    private Button remindLater;

    @FXML
    private Text warningText;

    @Override
    public void initialize(final URL aLocation, final ResourceBundle aResources) {
        // nothing to init
    }

    public void initUI(final Language aLanguage, final VersionService aVersionService, final List<ProductDefinition> aProducts, final boolean anIsForceDisplay) {
        language = aLanguage;
        versionService = aVersionService;
        products = aProducts;
        isForceDisplay = anIsForceDisplay;
        addProducts();
        initElements();
    }

    @FXML
    protected void handleRemindMeLaterButtonAction(final ActionEvent anEvent) {
        versionService.updateLastUpdateWarning();
        // The dialog's Stage is reached through the grid's scene, because the controller holds no
        // reference to it.
        final Stage stage = (Stage) productsGrid.getScene().getWindow();
        stage.close();
    }

    @FXML
    protected void handleDoNotWarningButtonAction(final ActionEvent anEvent) {
        versionService.updateWarningVersion();
        final Stage stage = (Stage) productsGrid.getScene().getWindow();
        stage.close();
    }

    private void initElements() {
        softwareText.setText(language.getI18nText("update.dialog.column.software.title"));
        installedText.setText(language.getI18nText("update.dialog.column.current.version.title"));
        availableText.setText(language.getI18nText("update.dialog.column.available.version.title"));
        doNotWarn.setText(language.getI18nText("update.dialog.button.do.not.warn"));
        remindLater.setText(language.getI18nText("update.dialog.button.remind.later"));
        // Row 0 holds the column titles and the products fill rows 1 to size, so with 3 products
        // the next free row is 4; a warning takes that row and pushes the footer to 5.
        int lastRowIndex = products.size() + 1;
        if (hasUpdateRestrictions()) {
            warningText.setText(language.getI18nText("update.dialog.warning"));
            warningText.setVisible(true);
            GridPane.setRowIndex(warningText, lastRowIndex);
            lastRowIndex++;
        }
        if (isForceDisplay) {
            remindLater.setVisible(false);
            doNotWarn.setVisible(false);
        }
        GridPane.setRowIndex(footer, lastRowIndex);
        remindLater.requestFocus();
    }

    private void addProducts() {
        // Iterating by index gives each product the row matching its list position; an empty list
        // adds no rows and the footer lands on row 1.
        IntStream.range(0, products.size()).forEach(index -> addRow(index + 1, products.get(index)));
    }

    private void addRow(final int aRow, final ProductDefinition aProduct) {
        final Text productName = new Text(aProduct.getName());
        final Text productUpdateVersion = new Text(aProduct.getAvailableVersion());
        productsGrid.add(productName, 0, aRow);
        // A current version of exactly "-1" is drawn as an X image instead of text.
        if (StringUtils.equals("-1", aProduct.getCurrentVersion())) {
            productsGrid.add(getXImage(), 1, aRow);
        } else {
            final Text productVersion = new Text(aProduct.getCurrentVersion());
            productsGrid.add(productVersion, 1, aRow);
        }
        productsGrid.add(productUpdateVersion, 2, aRow);
        // Versions equal ignoring case, or both null, get a check mark; any other pair, including
        // the "-1" case, gets an action button.
        if (StringUtils.equalsIgnoreCase(aProduct.getCurrentVersion(), aProduct.getAvailableVersion())) {
            productsGrid.add(getCheckedImage(), 3, aRow);
        } else {
            final Button productAction = new Button(aProduct.getActionName());
            productAction.setOnAction(aProduct.getAction());
            productAction.getStyleClass().add("btn-main");
            // Disabled if auto update is not supported
            productAction.setDisable(!aProduct.isAutoUpdate());
            productsGrid.add(productAction, 3, aRow);
        }
    }

    private boolean hasUpdateRestrictions() {
        // True when any product lacks auto-update, even one already up to date that shows no
        // button; an empty list gives false.
        return products.stream().anyMatch(p -> !p.isAutoUpdate());
    }

    private static ImageView getImage(final String aPath) {
        // The path has no URL scheme, so Image resolves it as a classpath resource.
        final Image img = new Image(aPath);
        final ImageView imgView = new ImageView(img);
        imgView.setPreserveRatio(true);
        // The height is fixed at 15 and the width follows from the preserved aspect ratio.
        imgView.setFitHeight(15);
        return imgView;
    }

    private static ImageView getCheckedImage() {
        return getImage("ui/version/icn_check.png");
    }

    private static ImageView getXImage() {
        return getImage("ui/version/icn_x.png");
    }
}
