/*
 * Checks whether newer versions of the managed products exist and decides when to offer the update
 * dialog. getProducts builds one or two ProductDefinition entries. For each one,
 * getNewVersionAvailable downloads a script from javascriptURL, runs it in the Nashorn engine and
 * calls a named function in it to get the latest version. isUpdateAvailable lets a product through
 * only when the warning interval has passed, the version is not skipped and auto-update is on, and
 * showUpdateDialog uses it to pick what the VersionDialog lists. Skipped versions and the last
 * warning date are written back to config/application.properties, but isWarningNecessary reads
 * only the lastUpdateWarning field injected at startup.
 */
package com.zenritia.certifio.manager.services;

import com.zenritia.certifio.manager.config.ApplicationProperties;
import com.zenritia.certifio.manager.utils.CommonUtils;
import com.zenritia.certifio.manager.utils.EntrustUtils;
import com.zenritia.certifio.manager.utils.VersionUtils;
import com.zenritia.certifio.manager.utils.ui.GUIComponent;
import com.zenritia.certifio.manager.utils.ui.version.ProductDefinition;
import com.zenritia.certifio.manager.utils.ui.version.VersionDialog;
import com.zenritia.consigno.sdk.core.SDKUtils;

import io.micrometer.core.instrument.util.StringUtils;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class VersionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionService.class);
    /**
     * Same key the lastUpdateWarning field is injected from, so reads and writes of the warning
     * date go through one property.
     */
    private static final String LAST_UPDATE_PROPERTY_NAME = "certifiomanager.last.update.warning";
    /**
     * Must match the pattern that parses lastUpdateWarning, or a date written here cannot be read
     * back at startup.
     */
    private static final DateTimeFormatter LAST_UPDATE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Appended to a product key, so the "cfm" product stores its skipped version under
     * "cfm.skip.version".
     */
    private static final String SKIP_VERSION_UPDATE = ".skip.version";

    @Autowired
    private ApplicationProperties properties;

    @Value("${certifiomanager.javascript.url}")
    private String javascriptURL;

    /**
     * Falls back to 2020-01-01 when the property is absent; a value not in yyyy-MM-dd form makes
     * the parse, and thus bean creation, fail.
     */
    @Value("#{new java.text.SimpleDateFormat(\"yyyy-MM-dd\").parse(\"${certifiomanager.last.update.warning:2020-01-01}\")}")
    private Date lastUpdateWarning;

    /**
     * Compared with >= in isWarningNecessary, so 0 lets a warning through on every check.
     */
    @Value("${certifiomanager.update.warning.interval:7}")
    private long nbDaysBetweenWarnings;

    @Autowired
    private Language language;

    @Autowired
    private GUIComponent gui;

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Downloads and evaluates the whole script on every call, in a fresh engine, and returns the
     * function's result as text. It returns null, after logging the cause, on a malformed URL, a
     * read failure, a script error or a missing function.
     */
    public String getNewVersionAvailable(final String getVersionFunction) {

        // Set before the engine is created so that its options apply: ES6 syntax, and scripts get
        // no access to Java classes; it is a JVM-wide system property.
        System.setProperty("nashorn.args", "--language=es6 --no-java");
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("Nashorn");
        URL url = null;
        try {
            url = new URL(javascriptURL);
        } catch (MalformedURLException e) {
            LOGGER.error("The javascript url is incorrect {}", javascriptURL, e);
            return null;
        }

        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(url.openStream()));
        } catch (IOException e) {
            LOGGER.error("An error occured while retrieving the javascript file", e);
            return null;
        }

        try {
            // Evaluating first defines the script's functions; invokeFunction can only find them
            // afterwards.
            engine.eval(in);
            Invocable inv = (Invocable) engine;
            return String.valueOf(inv.invokeFunction(getVersionFunction));
        } catch (ScriptException e) {
            LOGGER.error("An error is present in the javascript file", e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("The method {} does not exist in the javascript file", getVersionFunction, e);
        }
        return null;
    }

    /**
     * Each call fetches the remote script once per product; the "cfm" product always comes first,
     * and "eesp" is added only when its conditions hold.
     */
    public List<ProductDefinition> getProducts() {
        List<ProductDefinition> products = new ArrayList<>();
        Optional<ProductDefinition> cfmProduct = getCertifioManagerProduct();
        Optional<ProductDefinition> eespProduct = getEESPProduct();
        cfmProduct.ifPresent(products::add);
        eespProduct.ifPresent(products::add);
        return products;
    }

    /**
     * Short-circuit order matters: isSkippedVersion can rewrite the config file, and it runs only
     * after the interval and blank checks pass. Example: current 3.1, available 3.2, interval
     * elapsed, not skipped, auto-update on gives true.
     */
    public boolean isUpdateAvailable(final ProductDefinition aProduct) {
        if (!isWarningNecessary() || StringUtils.isBlank(aProduct.getAvailableVersion()) || isSkippedVersion(aProduct)) {
            return false;
        }
        return StringUtils.isNotBlank(aProduct.getAvailableVersion())
                && aProduct.isAutoUpdate()
                && VersionUtils.compareVersions(aProduct.getCurrentVersion(), aProduct.getAvailableVersion()) < 0;
    }

    /**
     * Returns true only when the stored skipped version equals the available one. If the stored
     * version is older, the key is removed and saved so the newer release is offered. A stored
     * version newer than the available one, or a config error, gives false.
     */
    public boolean isSkippedVersion(final ProductDefinition aProduct) {
        try {
            PropertiesConfiguration conf = getApplicationProperties();
            String versionSkipped = conf.getString(aProduct.getKeyName() + SKIP_VERSION_UPDATE);
            if (StringUtils.isBlank(versionSkipped)) {
                return false;
            }
            if (VersionUtils.compareVersions(versionSkipped, aProduct.getAvailableVersion()) < 0) {
                // a newer version than the skipped one is available
                // remove key
                conf.clearProperty(aProduct.getKeyName() + SKIP_VERSION_UPDATE);
                conf.save();
                return false;
            }
            return VersionUtils.compareVersions(versionSkipped, aProduct.getAvailableVersion()) == 0;
        } catch (ConfigurationException e) {
            LOGGER.error("An error occured while retrieving or updating the config file", e);
        }

        return false;
    }

    /**
     * With aForceAllProducts true every product is listed even without an update; otherwise only
     * those passing isUpdateAvailable, and no window opens when none are left.
     */
    public void showUpdateDialog(final boolean aForceAllProducts) {
        List<ProductDefinition> products = getProducts();
        if (!aForceAllProducts) {
            products = products.stream().filter(this::isUpdateAvailable).collect(Collectors.toList());
        }
        if (!products.isEmpty()) {
            VersionDialog vd = new VersionDialog(resourceLoader, properties.getTrayIcon(), language, this, products, aForceAllProducts);
            gui.showWindow(vd);
        }
    }

    /**
     * Re-reads the file from a path relative to the working directory on each call, so every
     * caller sees what was last saved.
     */
    private PropertiesConfiguration getApplicationProperties() throws ConfigurationException {
        File f = new File("config/application.properties");

        PropertiesConfiguration conf = new PropertiesConfiguration(f);
        PropertiesConfigurationLayout layout = conf.getLayout();
        layout.setGlobalSeparator("=");
        // Makes getString return null for an absent key, which isSkippedVersion treats as "nothing
        // skipped".
        conf.setThrowExceptionOnMissing(false);
        return conf;
    }

    public void updateLastUpdateWarning() {
        try {
            PropertiesConfiguration conf = getApplicationProperties();
            // Stores today's local date, for example "2024-03-05" style text in yyyy-MM-dd.
            String newWarningDateValue = LAST_UPDATE_DATE_FORMAT.format(LocalDate.now());
            conf.setProperty(LAST_UPDATE_PROPERTY_NAME, newWarningDateValue);
            conf.save();
        } catch (ConfigurationException e) {
            LOGGER.error("An error occured while updating the config file", e);
        }
    }

    public void updateWarningVersion() {
        try {
            PropertiesConfiguration conf = getApplicationProperties();

            List<ProductDefinition> products = getProducts();
            // Records the available version as skipped for each product that currently qualifies;
            // while the warning interval has not elapsed nothing qualifies and nothing is
            // recorded.
            products.stream().filter(this::isUpdateAvailable)
                    .forEach(p -> conf.setProperty(p.getKeyName() + SKIP_VERSION_UPDATE, p.getAvailableVersion()));
            conf.save();
        } catch (ConfigurationException e) {
            LOGGER.error("An error occured while updating the config file", e);
        }
    }

    private Optional<ProductDefinition> getCertifioManagerProduct() {
        String currentVersion = properties.getVersion();
        String latestVersion = getNewVersionAvailable("getCertifioManagerLatestVersion");
        // Always present. The auto-update flag is true only when the policy text parses as "true",
        // ignoring case; any other value, including null, gives false.
        return Optional.of(new ProductDefinition("cfm",
                language.getI18nText("update.dialog.product.cfm.name"),
                currentVersion,
                latestVersion,
                language.getI18nText("update.dialog.product.cfm.action"),
                Boolean.TRUE.equals(Boolean.parseBoolean(properties.getAutoupdatePolicy())),
                evt -> {
                    try {
                        // Runs when the dialog's action fires and opens the download page in the
                        // system browser.
                        Desktop.getDesktop().browse(new URI(getCertifioManagerDownloadURL()));
                    } catch (IOException | URISyntaxException e) {
                        LOGGER.error("An error occured while trying to open CertifiO Manager download URL", e);
                    }
                }));
    }

    private Optional<ProductDefinition> getEESPProduct() {
        // Offered only on Windows and when the user is in the local Administrators group;
        // everywhere else this product is left out.
        if (SDKUtils.IS_OS_WIN && CommonUtils.isAdmin()) {
            // Uses "-1" when the DLL version cannot be read, so the product still has a current
            // version to compare against.
            String currentVersion = Optional.ofNullable(EntrustUtils.getEESPVersionFromDll()).orElse("-1");
            String latestVersion = getNewVersionAvailable("getEESPLatestVersion");
            return Optional.of(new ProductDefinition("eesp",
                    language.getI18nText("update.dialog.product.eesp.name"),
                    currentVersion,
                    latestVersion,
                    language.getI18nText("update.dialog.product.eesp.action"),
                    Boolean.TRUE.equals(Boolean.parseBoolean(properties.getEESPAutoupdatePolicy())),
                    evt -> {
                        try {
                            Desktop.getDesktop().browse(new URI(language.getI18nText("update.dialog.product.eesp.action.url")));
                        } catch (IOException | URISyntaxException e) {
                            LOGGER.error("An error occured while trying to open CertifiO Manager download URL", e);
                        }
                    }));
        }
        return Optional.empty();
    }

    private boolean isWarningNecessary() {
        LocalDate now = LocalDate.now();
        // Both dates are taken in the system time zone. Example: last warning 2020-01-01 and today
        // 2020-01-08 give 7 days, which passes the default interval of 7.
        LocalDate lastWarning = lastUpdateWarning.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long nbDaysBetween = ChronoUnit.DAYS.between(lastWarning, now);
        return nbDaysBetween >= nbDaysBetweenWarnings;
    }

    private String getCertifioManagerDownloadURL() {
        String mainUrl = language.getI18nText("update.dialog.product.cfm.action.url");
        String os = SDKUtils.IS_OS_MAC ? "macOSX" : "windows";
        String edition = properties.getEdition().getValue();
        // The translated URL is a format string: the first %s gets the edition value and the
        // second gets "macOSX" on Mac or "windows" on any other OS.
        return String.format(mainUrl, edition, os);
    }
}
