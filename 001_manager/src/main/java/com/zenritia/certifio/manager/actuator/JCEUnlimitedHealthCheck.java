/*
 * Health indicator that reports up only when the JCE allows AES keys of unrestricted length, and
 * down otherwise.
 */
package com.zenritia.certifio.manager.actuator;

import javax.crypto.Cipher;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.stereotype.Component;

/**
 * Reports whether the JCE unlimited strength policy is enabled.
 *
 */
@Component
public class JCEUnlimitedHealthCheck extends AbstractHealthIndicator {
    @Override
    protected void doHealthCheck(final Health.Builder aBuilder) throws Exception {
        try {
            int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
            // The JCE returns Integer.MAX_VALUE only under an unrestricted policy; a limited
            // policy returns a finite cap such as 128, which marks the indicator down.
            if (maxKeyLen == Integer.MAX_VALUE) {
                aBuilder.up();
            } else {
                aBuilder.down();
            }
        } catch (Exception e) {
            // A failure of the query also reports down and carries the exception as detail.
            aBuilder.down(e);
        }
    }
}
