package com.zenritia.certifio.manager.utils;

import java.awt.SystemTray;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 *
 * This {@link Condition} can be used to verify whether {@link SystemTray} is
 * supported or not.
 *
 */
public class SystemTraySupportedCondition implements Condition {

    /**
     * Evaluated at context startup, so beans guarded by it are skipped on headless systems.
     */
    @Override
    public boolean matches(final ConditionContext aContext, final AnnotatedTypeMetadata aMetadata) {
        return SystemTray.isSupported();
    }
}
