/*
 * Runs the Entrust toolkit provider setup on a background thread and tracks its progress in a
 * shared static status. initializeAsync starts the work and returns, while initialize also blocks
 * until that work ends. Both lock on the class, first wait for any earlier run, and by default
 * start a fresh one. Failures reported through the future are logged, not rethrown.
 */
package com.zenritia.consigno.api.utils;

import com.entrust.toolkit.security.provider.Initializer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntrustUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntrustUtils.class);

    /**
     * The worker thread writes this field. It becomes INITIALIZING when setup starts and
     * INITIALIZED only after setProviders returns; if setProviders throws, it stays INITIALIZING.
     */
    private static InitStatus initStatus = InitStatus.NOT_INITIALIZED;
    /**
     * Holds the most recent run. It is null until the first initializeAsync call and is never
     * cleared after that.
     */
    private static CompletableFuture<Void> futureInitialization;

    public static InitStatus getInitStatus() {
        return initStatus;
    }

    public static boolean isInitialized() {
        return initStatus == InitStatus.INITIALIZED;
    }

    public static synchronized void initialize(boolean forceReinitialization) {
        initializeAsync(forceReinitialization);
        if (futureInitialization != null) {
            try {
                // Waits for the future that initializeAsync may just have replaced, so the caller
                // returns only after that new run ends.
                futureInitialization.get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Error while trying to initialize Entrust Security Providers.", e);
            }
        }
    }

    public static synchronized void initialize() {
        initialize(true);
    }

    public static synchronized void initializeAsync(boolean forceReinitialization) {
        // Waiting for the previous run first keeps two setups from overlapping. The class lock is
        // held the whole time, so other callers block meanwhile.
        if (futureInitialization != null) {
            try {
                futureInitialization.get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Error while trying to initialize Entrust Security Providers.", e);
            }
        }
        // With forceReinitialization false and a run already made, nothing new starts:
        // initialize(false) after initialize() only waits on the finished future and returns.
        if (forceReinitialization || futureInitialization == null) {
            futureInitialization = EntrustUtils.initEntrustSecurityProviders();
        }
    }

    public static synchronized void initializeAsync() {
        initializeAsync(true);
    }

    private static CompletableFuture<Void> initEntrustSecurityProviders() {
        // supplyAsync runs the setup on a new single-thread executor. thenRun marks completion
        // only when that stage succeeded.
        return CompletableFuture.supplyAsync(() -> {
                    initStatus = InitStatus.INITIALIZING;
                    LOGGER.info("Initialization of Entrust Security Providers with mode 'Entrust Last'...");
                    Initializer.getInstance().setProviders(4);
                    return null;
                }, Executors.newSingleThreadExecutor())
                .thenRun(() -> {
                    initStatus = InitStatus.INITIALIZED;
                    LOGGER.info("Initialization of Security Providers completed.");
                });
    }

    public enum InitStatus {
        NOT_INITIALIZED, INITIALIZING, INITIALIZED
    }
}
