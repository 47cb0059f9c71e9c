package com.zenritia.consigno.api.ssa;

import java.util.List;

/**
 * This Cache Service will persist and load SsaCertificates.
 */
public interface ISsaCacheService
{
    /**
     * Load a list of SsaCertificates from a caching mechanism,
     * e.g. a file, database, etc...
     *
     * @return a list of SsaCertificates
     */
    List<SsaCertificate> loadCache();

    /**
     * Persist a list of SsaCertificate to a caching mechanism,
     * e.g. a file, database, etc...
     *
     * @param ssaCertificates the {@link List} of {@link SsaCertificate}s to persist.
     */
    void persistCache( List<SsaCertificate> ssaCertificates);
}
