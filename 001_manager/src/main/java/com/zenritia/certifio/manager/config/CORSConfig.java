/*
 * Sets up cross-origin filtering. It creates a CustomCORSFilter bound to the shared
 * ApplicationProperties and registers it with the servlet container under the name "corsFilter" at
 * order 1.
 */
package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.filters.CustomCORSFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * Centralized CORS policies configured 
 * 
 *
 */
@Configuration
public class CORSConfig {

    // -------------------------------------------------------------------------------------------------------
    //
    // private attributes
    //
    // -------------------------------------------------------------------------------------------------------
    
    private final ApplicationProperties props;
    
    // -------------------------------------------------------------------------------------------------------
    //
    // constructor
    //
    // -------------------------------------------------------------------------------------------------------
    
    /**
     * Create the CORS filter policies. 
     * 
     * @param anApplicationProperties
     */
    @Autowired
    public CORSConfig(final ApplicationProperties anApplicationProperties) {
        super();
        props = anApplicationProperties;
    }

    // -------------------------------------------------------------------------------------------------------
    //
    // public methods
    //
    // -------------------------------------------------------------------------------------------------------

    /**
     * Register the CORS filter
     * 
     * @return
     */
    @Bean
    public FilterRegistrationBean registration() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        // Inside a @Configuration class, Spring intercepts this call to corsFilter(), so the
        // registered filter is the same singleton bean rather than a second instance.
        registration.setFilter(corsFilter());
        registration.setName("corsFilter");
        // Order 1 places this filter early in the chain, ahead of filters that have higher order
        // values.
        registration.setOrder(1);
        return registration;
    }

    /**
     * Create and configure the CORS filter
     * 
     * @return
     */
    @Bean
    public CustomCORSFilter corsFilter() {
        return new CustomCORSFilter(props);
    }
}
