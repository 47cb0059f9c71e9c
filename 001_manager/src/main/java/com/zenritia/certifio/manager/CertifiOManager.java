/*
 * Entry point that boots the Spring application, imports the SDK core configuration and enables
 * methods annotated with @Async.
 */
package com.zenritia.certifio.manager;

import com.zenritia.consigno.sdk.core.CoreConfiguration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication()
@EnableAsync()
@Import(value = { CoreConfiguration.class })
public class CertifiOManager {

    public static void main(final String[] anArgs) throws Exception {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(CertifiOManager.class);
        // Spring Boot sets java.awt.headless to true by default, and turning it off lets the app
        // open Swing windows and set a look and feel.
        builder.headless(false);
        builder.run(anArgs);
    }

}
