/*
 * Holds the application settings built by ApplicationConfig and performs the origin checks used
 * for cross-origin filtering. Origin checks take the allowed-origin set from the platform ACL that
 * AclService caches for the license key, add the loopback host, and retry once after asking
 * AclService to refresh the license when the first check fails. Autoupdate policies are read from
 * environment variables on each call rather than stored. The edition is derived by comparing the
 * configured default port with the port in use.
 */
package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.entities.ApplicationDescriptor;
import com.zenritia.certifio.manager.entities.Edition;
import com.zenritia.certifio.manager.services.AclService;
import com.zenritia.certifio.manager.utils.WebRequestUtils;
import com.zenritia.consigno.api.acl.PlatformACL;
import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Certifio Manager properties configuration
 * 
 *
 */
public class ApplicationProperties {

    // -------------------------------------------------------------------------------------------------------
    //
    // private attributes
    //
    // -------------------------------------------------------------------------------------------------------
    
    private static Logger logger = LoggerFactory.getLogger(ApplicationProperties.class);

    /**
     * The only entry returned by getAllowedRequestURIs.
     */
    private static final String NOT_CORS_FILTERED_URI = "/api/v1";
    
    private final String name;
    private final String version;
    private final String licenseKey;
    private final Resource trayIcon;
    private final int defaultPort, port;
    private final String localOrigin;
    private final AclService aclService;

    /**
     * Static constants of all properties of the application
     *
     */
    public static class Constants {
        /**
         * Despite the SYSPROP prefix, these names are looked up with System.getenv, so they are
         * environment variables.
         */
        public static final String SYSPROP_CFM_LICENSE_KEY = "CFM_LICENSE";
        public static final String SYSPROP_CFM_AUTOUPDATE = "CFM_AUTOUPDATE";
        public static final String SYSPROP_EESP_AUTOUPDATE = "EESP_AUTOUPDATE";

        public static final String LOCAL_ORIGIN = "http://127.0.0.1:24250";
        /**
         * Bare loopback host that getAllowedOrigins adds to the ACL's set; it matches when the
         * extracted request domain is 127.0.0.1.
         */
        public static final String LOCAL_ORIGIN_PREFIX = "127.0.0.1";
        /**
         * Valid CFM_ID range; ApplicationConfig adds an ID in this range to DEFAULT_PORT, which
         * gives ports from 24251 to 24270.
         */
        public static final int CFM_MIN_ID = 1;
        public static final int CFM_MAX_ID = 20;
        public static final int DEFAULT_PORT = 24250; 
    }

    // -------------------------------------------------------------------------------------------------------
    //
    // constructor
    //
    // -------------------------------------------------------------------------------------------------------

    /**
     * Create a CertifiO Manager application properties
     * 
     * @param anAclService
     * @param aName
     * @param aVersion
     * @param aLicenseKey
     * @param aTrayIcon
     * @param aDefaultPort
     * @param aPort
     * @param aLocalOrigin
     */
    public ApplicationProperties(final AclService anAclService, final String aName, final String aVersion, final String aLicenseKey, final Resource aTrayIcon, final int aDefaultPort, final int aPort, final String aLocalOrigin) {
        super();
        name = aName;
        version = aVersion;
        licenseKey = aLicenseKey;
        trayIcon = aTrayIcon;
        defaultPort = aDefaultPort;
        port = aPort;
        localOrigin = aLocalOrigin;
        aclService = anAclService;
    }

    // -------------------------------------------------------------------------------------------------------
    //
    // public methods
    //
    // -------------------------------------------------------------------------------------------------------
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ApplicationProperties [name=" + name + ", version=" + version + ", licenseKey=" + licenseKey + ", trayIcon=" + trayIcon + "]";
    }

    /**
     * Get given name
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Get version number
     * 
     * @return
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get application license key
     * 
     * @return
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Get tray icon file
     * 
     * @return
     */
    public Resource getTrayIcon() {
        return trayIcon;
    }

    /**
     * Get Application Icon
     * 
     * @return
     * @throws IOException
     */
    public InputStream getIcon() throws IOException {
        // Returns null when no tray icon is configured; each call opens a new stream that the
        // caller must close.
        if (trayIcon != null) {
            return trayIcon.getInputStream();
        }
        return null;
    }

    /**
     * Check Certifio Manager autoupdate policy
     * 
     * @return
     */
    public String getAutoupdatePolicy() {
        String autoupdate = System.getenv(Constants.SYSPROP_CFM_AUTOUPDATE);
        // Only a value equal to "false", ignoring case, disables updates: "FALSE" yields "false",
        // while "no", "0" or an unset variable yield "true".
        if (StringUtils.isNotBlank(autoupdate) && Boolean.FALSE.toString().equalsIgnoreCase(autoupdate)) {
            return Boolean.FALSE.toString();
        }

        return Boolean.TRUE.toString();
    }

    /**
     * Check EESP Autoupdate policy
     * 
     * @return
     */
    public String getEESPAutoupdatePolicy() {
        // Applies the same rule as getAutoupdatePolicy to the EESP_AUTOUPDATE variable.
        String autoupdate = System.getenv(Constants.SYSPROP_EESP_AUTOUPDATE);
        if (StringUtils.isNotBlank(autoupdate) && Boolean.FALSE.toString().equalsIgnoreCase(autoupdate)) {
            return Boolean.FALSE.toString();
        }

        return Boolean.TRUE.toString();
    }

    /**
     * Get application descriptor contains application version and auto-update flag
     * 
     * @return
     */
    public ApplicationDescriptor getAppDescriptor() {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.setVersion(version);
        // The autoupdate flag is the string "true" or "false" and is read from the environment
        // again each time a descriptor is built.
        descriptor.setAutoupdate(getAutoupdatePolicy());
        return descriptor;
    }

    /**
     * Check if the request origin is allowed, refreshing the ACL once if it is not
     * 
     * @param aRequest
     * @return true if the current request Origin/Referer found in the list of allowed origins
     */
    public boolean isAllowedOrigin(final HttpServletRequest aRequest) {
        // When the cached ACL rejects the origin, the check runs once more, but only if
        // refreshLicense reports success; a failed refresh returns false without a second check.
        boolean result = internalCheckAllowedOrigin(aRequest);
        if (!result) {
            // refresh ACL settings
            if (aclService.refreshLicense()) {
                result = internalCheckAllowedOrigin(aRequest);
            }
        }
        
        return result;
    }

    private boolean internalCheckAllowedOrigin(final HttpServletRequest aRequest) {
        // A blank or missing domain is rejected before any ACL lookup.
        String domain = WebRequestUtils.getHostDomain(aRequest);
        if (StringUtils.isBlank(domain)) {
            return false;
        }
        
        Set<String> allowedOrigins = getAllowedOrigins();
        // The domain is lowercased before lookup but the set entries are compared as stored; a
        // null set from a failed ACL fetch rejects the request.
        if (allowedOrigins != null && allowedOrigins.contains(domain.toLowerCase())) {
            return true;
        }
        
        return false;
    }

    /**
     * Get list of allowed origins.
     * 
     * @return
     */
    public Set<String> getAllowedOrigins() {       
        try {
            // An APIInitializationException from the ACL lookup is logged and becomes a null
            // result, which internalCheckAllowedOrigin treats as a rejection.
            PlatformACL acl = aclService.getPlatformAclFromCache(licenseKey);
            Set<String> allowedOrigins = acl.getAllowedOrigins();
            allowedOrigins.add(localOrigin);
            return allowedOrigins;
        } catch (APIInitializationException e) {
            logger.warn("An error occurred while fetching allowed origins", e);
        }
        return null;
    }

    /**
     * Get set of allowed request URIs
     * 
     * @return
     */
    public Set<String> getAllowedRequestURIs() {
        // Builds a new set on each call, so changes made by a caller do not affect later calls.
        Set<String> set = new HashSet<>();
        set.add(NOT_CORS_FILTERED_URI);
        return set;
    }
    
    public int getDefaultPort() {
        return defaultPort;
    }
    
    public int getPort() {
        return port;
    }

    public String getLocalOrigin() {
        return localOrigin;
    }
    
    public Edition getEdition() {
        // The ports differ only when CFM_ID shifted the port or server.port is something other
        // than the computed port; for example, CFM_ID=2 gives 24252 against 24250, which is
        // SERVER.
        return defaultPort != port? Edition.SERVER: Edition.STANDARD;
    }
}
