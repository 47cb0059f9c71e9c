/*
 * Reads every application setting from the Spring Environment, including classpath
 * version.properties, in the constructor and exposes the results as beans: ApplicationProperties,
 * PKIProperties, EnvProperties and the initialised SDK instance. Construction also computes the
 * listening port from CFM_ID, logs an environment report, validates the license and sets the
 * system Swing look and feel. Any bean that depends on this configuration therefore waits for
 * those steps. A failed license validation aborts construction and, with it, application startup.
 */
package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.entities.PKIConnection;
import com.zenritia.certifio.manager.services.AclService;
import com.zenritia.certifio.manager.utils.ExtProperties;
import com.zenritia.certifio.manager.utils.ProxyUtils;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.sdk.core.SDK;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Certifio Manager configuration class
 *
 */
@Configuration()
@PropertySource("classpath:version.properties")
public class ApplicationConfig implements WebMvcConfigurer {

    // -------------------------------------------------------------------------------------------------------
    //
    // private attributes
    //
    // -------------------------------------------------------------------------------------------------------

    private static Logger logger = LoggerFactory.getLogger(ApplicationConfig.class);
    
    /**
     * Kept so that sdk() can pass it to the SDK when the SDK is initialised.
     */
    private final ApplicationContext applicationContext;
    private final String licenseKey;
    private final String applicationName;
    private final String applicationVersion;
    private final Resource trayIcon;
    private final String certifioUrl;
    /**
     * Each PKI group of four values is null wherever its property is absent, and the values are
     * passed as read into the PKIConnection objects.
     */
    private final String ccqName, ccqDN, ccqDirUrl, ccqMgrUrl;
    private final String ica1Name, ica1DN, ica1DirUrl, ica1MgrUrl;
    private final String ica2Name, ica2DN, ica2DirUrl, ica2MgrUrl;
    /**
     * defaultPort is the configured server.port or 24250, and port is the port Tomcat is told to
     * use; when the two differ, the application reports the server edition.
     */
    private final int defaultPort, port;
    /**
     * Holds the bare loopback host, not a full origin with scheme and port.
     */
    private final String localOrigin;

    // -------------------------------------------------------------------------------------------------------
    //
    // constructor
    //
    // -------------------------------------------------------------------------------------------------------

    @Autowired
    public ApplicationConfig(final ApplicationContext anApplicationContext, final Environment env) {
        super();
        applicationContext = anApplicationContext;
        licenseKey = getLicenseKey(env);
        applicationName = env.getProperty("certifiomanager.application.name");
        applicationVersion = env.getProperty("certifiomanager.application.version");
        // The Environment converts the property string into a UrlResource, and a missing property
        // yields null, which later makes getIcon return null.
        trayIcon = env.getProperty("certifiomanager.tray.icon", UrlResource.class);
        certifioUrl = env.getProperty("certifiomanager.env.certifio.url");

        ccqName = env.getProperty("certifiomanager.pki.ccq.name");
        ccqDN = env.getProperty("certifiomanager.pki.ccq.cadn");
        ccqDirUrl = env.getProperty("certifiomanager.pki.ccq.dir.url");
        ccqMgrUrl = env.getProperty("certifiomanager.pki.ccq.mgr.url");

        ica1Name = env.getProperty("certifiomanager.pki.ica1.name");
        ica1DN = env.getProperty("certifiomanager.pki.ica1.cadn");
        ica1DirUrl = env.getProperty("certifiomanager.pki.ica1.dir.url");
        ica1MgrUrl = env.getProperty("certifiomanager.pki.ica1.mgr.url");

        ica2Name = env.getProperty("certifiomanager.pki.ica2.name");
        ica2DN = env.getProperty("certifiomanager.pki.ica2.cadn");
        ica2DirUrl = env.getProperty("certifiomanager.pki.ica2.dir.url");
        ica2MgrUrl = env.getProperty("certifiomanager.pki.ica2.mgr.url");

        // NumberUtils.toInt falls back to 24250 when server.port is absent or is not a number.
        defaultPort = NumberUtils.toInt(env.getProperty("server.port"), ApplicationProperties.Constants.DEFAULT_PORT);
        localOrigin = ApplicationProperties.Constants.LOCAL_ORIGIN_PREFIX;

        // CFM_ID is read through ExtProperties with "0" as the default, and unparsable text also
        // becomes 0, which lies outside the accepted range.
        int cfmId = NumberUtils.toInt(ExtProperties.getPropertyOrDefault("CFM_ID", "0"));
        // Only IDs from 1 to 20 shift the port: CFM_ID=7 gives 24250+7=24257, while 0, 21 or -1
        // keep 24250.
        if (cfmId >= ApplicationProperties.Constants.CFM_MIN_ID && cfmId <= ApplicationProperties.Constants.CFM_MAX_ID) {
            port = ApplicationProperties.Constants.DEFAULT_PORT + cfmId;
        } else {
            port = ApplicationProperties.Constants.DEFAULT_PORT;
        }
            
        // The report is logged before validation so that the environment details reach the log
        // even when the license check fails.
        logEnvironmentReport();
        // Throws IllegalStateException on any validation error, which fails creation of this
        // configuration bean and stops startup.
        validateLicense(licenseKey);

        try {
            // Done here so the system look and feel is in place before any Swing window is
            // created; a failure is only logged and the default look and feel remains.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            logger.error("An error occurred while setting Swing look and feel", e);
        }
    }

    /**
     * A non-blank environment variable CFM_LICENSE takes precedence; otherwise the
     * certifiomanager.application.license property is used, which may be null.
     */
    public String getLicenseKey(final Environment env) {
        String sysPropLicenseKey = System.getenv(ApplicationProperties.Constants.SYSPROP_CFM_LICENSE_KEY);
        if (StringUtils.isNotBlank(sysPropLicenseKey)) {
            return sysPropLicenseKey;
        }

        return env.getProperty("certifiomanager.application.license");
    }

    private void logEnvironmentReport() {
        logger.info("Application version: " + applicationVersion);
        logger.info("User working directory: " + System.getProperty("user.dir"));
        logger.info("Operating system name: " + System.getProperty("os.name"));
        logger.info("Operating system version: " + System.getProperty("os.version"));
        logger.info("Operating system architecture: " + System.getProperty("os.arch"));
        logger.info("JRE vendor name: " + System.getProperty("java.vendor"));
        logger.info("JRE version number: " + System.getProperty("java.version"));
        logger.info("JRE architecture: " + System.getProperty("sun.arch.data.model"));

        // Proxy host and port are logged only when ProxyUtils returns a host.
        HttpHost proxy = ProxyUtils.getProxy();
        if (proxy != null) {
            logger.info("Proxy configured: {}:{}", proxy.getHostName(), proxy.getPort());
        }
    }
    
    private void validateLicense(final String aLicenseKey) {
        try {
            // The underlying exception is logged here because the IllegalStateException thrown
            // below does not carry it as its cause.
            ApiInitializer.INSTANCE.validateLicense(aLicenseKey);
        } catch (Exception e) {
            logger.error("An error occurred while validating license", e);
            throw new IllegalStateException("An error occurred while validating the application license.");
        }
    }
    
    // -------------------------------------------------------------------------------------------------------
    //
    // public methods
    //
    // -------------------------------------------------------------------------------------------------------

    /**
     * Get Certifio Manager properties
     * 
     * @return
     */
    @Bean
    public ApplicationProperties appProperties(final AclService anAclService) {
        // Spring injects the AclService bean as a method parameter, and all other values come from
        // fields set in the constructor.
        return new ApplicationProperties(anAclService, applicationName, applicationVersion, licenseKey, trayIcon, defaultPort, port, localOrigin);
    }

    /**
     * Get Certifio Certification Authority properties
     * 
     * @return
     */
    @Bean
    public PKIProperties pkiProperties() {
        // Adds exactly three connections in the order ccq, ica1, ica2, even when their properties
        // are missing.
        PKIProperties pki = new PKIProperties();
        pki.addPKIConnection(new PKIConnection(ccqName, ccqDN, ccqDirUrl, ccqMgrUrl));
        pki.addPKIConnection(new PKIConnection(ica1Name, ica1DN, ica1DirUrl, ica1MgrUrl));
        pki.addPKIConnection(new PKIConnection(ica2Name, ica2DN, ica2DirUrl, ica2MgrUrl));
        return pki;
    }

    /**
     * Get Certifio environment properties
     * 
     * @return
     */
    @Bean
    public EnvProperties envProperties() {
        return new EnvProperties(certifioUrl);
    }

    /**
     * Init and get the SDK instance
     * 
     * @return
     * @throws SdkException
     * @throws APIInitializationException
     */
    @Bean
    public SDK sdk() throws SdkException, APIInitializationException {
        // SDK.INSTANCE is a shared instance that is initialised with the application context
        // before it is exposed; SdkException or APIInitializationException from init fails
        // startup.
        SDK sdkInstance = SDK.INSTANCE;
        sdkInstance.init(applicationContext);
        return sdkInstance;
    }
}
