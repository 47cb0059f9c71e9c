/*
 * Supplies process store settings: the lifespan in hours from process.store.max.lifespan.in.hours,
 * 24 when unset, and the store folder taken from SDKUtils.
 */
package com.zenritia.consigno.sdk.core.process;

import com.zenritia.consigno.sdk.core.SDKUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessConfiguration {

	@Value("${process.store.max.lifespan.in.hours:24}")
	private String maxLifespanInHours;

    public String getFileMaxLifespanInHours() {
        return maxLifespanInHours;
    }

    /**
     * Parsed on every call, so a non-numeric value such as "24h" fails only when this is called,
     * as IllegalStateException.
     */
    public int getProcessStoreMaxLifeSpanInHours() {
        try {
            return Integer.valueOf(getFileMaxLifespanInHours());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid property 'process.store.max.lifespan.in.hours'", e);
        }
    }

    public File getProcessStoreFileStore() {
        return FileUtils.getFile(SDKUtils.getProcessStore());
    }

}
