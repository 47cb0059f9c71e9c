/*
 * Makes the embedded Tomcat server listen on the port held by ApplicationProperties instead of the
 * one Spring Boot would pick on its own.
 */
package com.zenritia.certifio.manager;

import com.zenritia.certifio.manager.config.ApplicationProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 *
 * Binds the embedded Tomcat server to the port configured in the application properties.
 * 
 *
 */
@Component
public class CertifioManagerContainer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {
    
    @Autowired
    private ApplicationProperties applicationProperties;

    @Override
    public void customize(final TomcatServletWebServerFactory aFactory) {
        // This is the computed port (24250, or 24250 plus a CFM_ID from 1 to 20), not the raw
        // server.port value; for example, CFM_ID=3 gives 24253.
        aFactory.setPort(applicationProperties.getPort());
    }
}
