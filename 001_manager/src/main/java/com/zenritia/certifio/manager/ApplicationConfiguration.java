/*
 * Holds the Spring application context handed over by the container so other code can fetch it
 * through getContext.
 */
package com.zenritia.certifio.manager;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * Application configuration class from SpringApplicationContextAware bean
 *
 */
@Configuration
public class ApplicationConfiguration implements ApplicationContextAware {

    /**
     * Stays null until Spring calls setApplicationContext during bean initialisation, so
     * getContext returns null if it is used before then.
     */
    private ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(final ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public ApplicationContext getContext() {
        return applicationContext;
    }
}
