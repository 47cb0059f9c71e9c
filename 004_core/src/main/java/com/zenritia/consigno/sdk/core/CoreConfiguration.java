/*
 * Spring configuration for the SDK core. It scans the com.zenritia.consigno.sdk packages for
 * beans, loads the property files and turns on scheduling, then builds the core beans. Two bean
 * methods scan the classpath themselves. One finds classes marked with NativeLibs and hands them
 * to a NativeLibsProcessor. The other finds SDKModuleRequirement classes, and their SDKRequirement
 * methods feed an SDKRequirementRegistry. The event chain is built from the bottom up: eventSigner
 * feeds signatureEventListener, which feeds the lazily created eventBroker.
 */
package com.zenritia.consigno.sdk.core;

import com.nimbusds.jose.KeyLengthException;
import com.zenritia.consigno.api.udc.UsageDataEventListener;
import com.zenritia.consigno.api.utils.ApiUtils;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.events.EventSigner;
import com.zenritia.consigno.sdk.core.events.IEventBroker;
import com.zenritia.consigno.sdk.core.events.LegacyAPIEventBroker;
import com.zenritia.consigno.sdk.core.events.SignatureEventListener;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.requirement.SDKModuleRequirement;
import com.zenritia.consigno.sdk.core.requirement.SDKRequirement;
import com.zenritia.consigno.sdk.core.requirement.SDKRequirementRegistry;
import com.zenritia.consigno.sdk.core.requirement.VerifyRequirement;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.annotation.Scope;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Packages matching the webservices and integration regexes are left out of the scan, even though
 * they sit under the base package. The core properties file must exist, while
 * consigno-sdk.properties is optional; when both define a key, the later source wins.
 */
@Configuration
@ComponentScan(basePackages = "com.zenritia.consigno.sdk", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com.zenritia.consigno.sdk.webservices.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com.zenritia.consigno.sdk.integration.*") })
@EnableScheduling
@PropertySources({@PropertySource("classpath:consigno-sdk-core.properties"), @PropertySource(value = "classpath:consigno-sdk.properties", ignoreResourceNotFound = true)})
public class CoreConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(CoreConfiguration.class);

    // The value is kept as text and parsed in eventBroker, so a non-numeric value only fails when
    // the broker is first created; without the property the threshold is 10.
    @Value("${events.threshold:10}")
    private String eventsThreshold;

    @Bean
    public DeviceFactoryRegistry deviceFactoryRegistry() {
        return new DeviceFactoryRegistry();
    }

    @Bean
    public NativeLibsProcessor nativeLibsProcessor() {
        // Off Windows the processor gets no repository, so its postConstruct returns at once and
        // no library is copied or loaded.
        if (!SDKUtils.IS_OS_WIN) {
            logger.warn("Native libs are not supported yet on other platform than windows. Current platform is {}", SDKUtils.OS);
            return new NativeLibsProcessor();
        }
        // Passing false drops Spring's default stereotype filters, so only classes annotated with
        // NativeLibs match.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(NativeLibs.class));
        logger.debug("Scanning classpath for Native Libs ...");
        Set<BeanDefinition> defs = scanner.findCandidateComponents("com.zenritia.consigno.sdk");
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (BeanDefinition bd : defs) {
            Class<?> clazz = null;
            try {
                logger.debug("Found native libs in {}", bd.getBeanClassName());
                clazz = Class.forName(bd.getBeanClassName());
            } catch (ClassNotFoundException e) {
                logger.warn("Could not load class {}", bd.getBeanClassName());
                // A class that cannot be loaded is logged and skipped here, unlike in
                // sdkRequirementRegistry, where it aborts startup with an SdkException.
                continue;
            }
            classes.add(clazz);
        }
        return new NativeLibsProcessor(SDKUtils.getNativeLibsFolder(), classes.toArray(new Class[0]));
    }

    @Bean
    public SDKRequirementRegistry sdkRequirementRegistry() throws SdkException {
        List<Method> someRequirementTests = new ArrayList<Method>();
        // Set before any requirement is collected: CoreRequirements.testWriteRight reads this
        // property, and its label refers to it.
        System.setProperty("CONSIGNO_API_STORE_FULL_PATH", ApiUtils.getApplicationStore());
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(SDKModuleRequirement.class));
        Set<BeanDefinition> defs = scanner.findCandidateComponents("com.zenritia.consigno.sdk");
        for (BeanDefinition bd : defs) {
            Class<?> clazz;
            try {
                clazz = Class.forName(bd.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, e);
            }

            // getMethods returns public methods only, inherited ones included, so an annotated
            // method that is not public is never registered.
            for (Method m : clazz.getMethods()) {
                if (m.isAnnotationPresent(SDKRequirement.class)) {
                    // Only the primitive boolean passes, so a method returning Boolean is
                    // rejected; with the next two checks, each stored method is a static boolean
                    // method taking no arguments.
                    if (!m.getReturnType().equals(boolean.class)) {
                        throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, "Requirement test method must have a return type of boolean.");
                    }

                    if (m.getParameterTypes().length != 0) {
                        throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, "Requirement test method cannot have parameters");
                    }

                    if (!Modifier.isStatic(m.getModifiers())) {
                        throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, "Requirement test method must be static");
                    }

                    someRequirementTests.add(m);
                }
            }
        }

        return new SDKRequirementRegistry(someRequirementTests);
    }

    @Bean(name = "verifyrequirement")
    @Scope("prototype")
    @Lazy
    public VerifyRequirement verifyRequirement() {
        // Prototype scope means each request for verifyrequirement returns a new VerifyRequirement
        // rather than a shared one.
        return new VerifyRequirement();
    }

    @Bean
    @Lazy
    public IEventBroker eventBroker() throws KeyLengthException {
        // Inside a Configuration class this call goes through Spring's proxy, so the broker
        // receives the singleton listener bean rather than a second instance.
        final LegacyAPIEventBroker broker = new LegacyAPIEventBroker(signatureEventListener());
        // Example: events.threshold=25 gives a threshold of 25, while a value such as "ten" throws
        // NumberFormatException here and the broker is not created.
        broker.setThreshold(Integer.parseInt(eventsThreshold));
        return broker;
    }

    @Bean
    public UsageDataEventListener signatureEventListener() throws KeyLengthException {
        return new SignatureEventListener(eventSigner());
    }

    @Bean
    public EventSigner eventSigner() throws KeyLengthException {
        String key = SDKUtils.getSignatureKey();
        // A null, empty or whitespace-only key selects the no-argument signer. Otherwise the key's
        // bytes in the platform default charset are used, and a KeyLengthException from that
        // constructor stops creation of the signer and of the listener and broker built on it.
        if (StringUtils.isBlank(key)) {
            return new EventSigner();
        } else {
            return new EventSigner(key.getBytes());
        }
    }
}
