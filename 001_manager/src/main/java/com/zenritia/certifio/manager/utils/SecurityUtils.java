/*
 * Inspects and reorders the JCA security providers around the provider that backs the default
 * SSLContext. restoreSSLProvider moves that provider to the top of the preference list. report
 * logs that provider's services and then every registered provider.
 */
package com.zenritia.certifio.manager.utils;

import java.security.Provider;
import java.security.Security;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtils {

    private static Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

    private SecurityUtils() {

    }

    public static void restoreSSLProvider() {

        try {
            Provider sslProvider = SSLContext.getDefault().getProvider();
            if (sslProvider == null) {
                logger.warn("SSL Provider not found!");
                return;
            }

            // Removal comes first because Security.insertProviderAt does nothing and returns -1
            // when a provider of that name is already installed. After this step the provider sits
            // at position 1, the most preferred.
            Security.removeProvider(sslProvider.getName());
            Security.insertProviderAt(sslProvider, 1);
        } catch (Exception e) {
            logger.error("An error occurred while restoring SSL Provider", e);
        }
    }

    public static void report() {
        try {
            Provider sslProvider = SSLContext.getDefault().getProvider();
            logger.info("SSL Provider: " + sslProvider.getName());

            Set<Provider.Service> services = sslProvider.getServices();
            for (Provider.Service s : services) {
                logger.info(s.toString());
            }
            logger.info("--- End of SSL Provider Info");

            logger.info("Registered Security Providers:");
            Provider[] providers = Security.getProviders();
            for (Provider p : providers) {
                logger.info(p.toString());
            }
            logger.info("--- End of Registered Security Providers");

        } catch (Exception e) {
            // Only a message is logged here; the exception itself is not passed to the logger.
            logger.error("An error occurred while logging Security Providers registered");
        }
    }
}
