package com.zenritia.consigno.sdk.core;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.IACLStrategy;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.udc.IUdcStrategy;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Main SDK instance class. This {@link Enum} is a singleton allowing to access
 * after SDK initialization control services.
 * <p>
 * These services are extracted by using {@link SDK#getBean(Class)} by passing service interface class as a parameter.
 *
 */
public enum SDK {

    /**
     * An enum constant gives a single instance per class loader. The context stays null until one
     * of the init methods is called.
     */
    INSTANCE;

    private final static Logger logger = LoggerFactory.getLogger(SDK.class);

    private ApplicationContext context;

    /**
     * Uses the given Spring context as the SDK context.
     */
    public void init(final ApplicationContext aCtx) {
        this.context = aCtx;
    }

    /**
     * Launch SDK in non-server mode.
     */
    public void init() throws SdkException {
        init(false);
    }

    /**
     * Launch SDK in component scan mode. Every {@link SDKComponent} found on the classpath is registered
     * with its configurations.
     * <p>
     * Components flagged as server are skipped unless server mode is activated.
     */
    public void init(final boolean aServerMode) throws SdkException {
        long time = System.currentTimeMillis();
        logger.debug("Starting SDK ...");

        final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // Closes the context on JVM exit, so destroy callbacks run.
        ctx.registerShutdownHook();

        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(SDKComponent.class));
        logger.debug("Scanning classpath for SDK components...");
        Set<BeanDefinition> defs = scanner.findCandidateComponents("com.zenritia.consigno.sdk");
        for (BeanDefinition bd : defs) {
            Class<?> c;
            try {
                c = Class.forName(bd.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, e);
            }
            logger.info("Found SDK component: {}", bd.getBeanClassName());

            final SDKComponent annot = c.getAnnotation(SDKComponent.class);
            // Server components are registered only when aServerMode is true.
            if (annot.server() && !aServerMode) {
                logger.info("SDK component skipped since it relies on server mode.");
                continue;
            }

            // The component class is registered together with each configuration class named in
            // its annotation, for example CoreComponent brings in CoreConfiguration.
            ctx.register(c);
            final Class<?>[] configurations = annot.value();
            for (Class<?> configuration : configurations) {
                logger.info("Starting configuration of component {}", configuration.getName());
                ctx.register(configuration);
            }
        }

        // The context is published only after refresh succeeds. If refresh throws, any earlier
        // context stays in place.
        ctx.refresh();

        this.context = ctx;

        logger.info("SDK started in {}ms", (System.currentTimeMillis() - time));
    }

    /**
     * Validates the given license key with the ConsignO API.
     */
    public void license(String aLicenseKey) throws APIInitializationException {
        long time = System.currentTimeMillis();
        logger.debug("Starting ConsignO API with license");
        ApiInitializer.INSTANCE.validateLicense(aLicenseKey);
        logger.debug("ConsignO API started in {}ms", (System.currentTimeMillis() - time));
    }

    public void license(String aLicenseKey, IACLStrategy anAclStrategy, IUdcStrategy aUdcStrategy) throws APIInitializationException {
        long time = System.currentTimeMillis();
        logger.debug("Starting ConsignO API with license");
        ApiInitializer.INSTANCE.validateLicense(aLicenseKey, anAclStrategy, aUdcStrategy);
        logger.debug("ConsignO API started in {}ms", (System.currentTimeMillis() - time));
    }

    /**
     * Throws NullPointerException if no init method has been called. An exception from getBean
     * propagates when no bean, or more than one, matches the type.
     */
    public <T> T getBean(Class<T> aBean) {
        return context.getBean(aBean);
    }

    /**
     * Some constants used in various settings throughout the SDK
     */
    public static class Constants {

        /**
         * System property to set when PDFA libraries for converting PDF files
         * are needed.
         */
        public static final String SYSPROP_PDFA_LIBS_PATH = "CSA_PDFA_LIB";
        /**
         * System property to set for the license key valid for ConsignO
         * service.
         */
        public static final String SYSPROP_LICENSE = "CSA_LICENSE";

        /**
         * Matching is by substring of the lower-cased os.name. For example, "darwin" contains
         * "win", so such a name counts as Windows.
         */
        private static final String OS = System.getProperty("os.name").toLowerCase();

        public static boolean isWindows() {
            return (OS.indexOf("win") >= 0);
        }

        public static boolean isMac() {
            return (OS.indexOf("mac") >= 0);
        }

        public static boolean isNix() {
            return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);
        }
    }
}
