/*
 * Keeps processes in a synchronized map and creates work files as temp files in the system temp
 * folder, tracked by id in a second map. createWorkFile must run before copyFinalWorkFile for the
 * same id, or the copy fails with file not found. After a successful copy both map entries for
 * that id are removed, and nothing else in this class evicts them.
 */
package com.zenritia.consigno.sdk.core.process;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("memory")
@Component
public class InMemoryProcessStore implements IProcessStore {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryProcessStore.class);

    /**
     * Synchronized HashMaps; entries live until copyFinalWorkFile succeeds for
     * that id.
     */
    private final Map<String, IProcess> cache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, File> workFiles = Collections.synchronizedMap(new HashMap<>());

    @Override
    public IProcess getProcess(String aProcessId) throws SdkException {
        // Returns null, not an exception, for an id that was never stored or was already removed.
        return cache.get(aProcessId);
    }

    @Override
    public void store(String aProcessId, IProcess aProcess) throws SdkException {
        cache.put(aProcessId, aProcess);
    }

    @Override
    public File createWorkFile(String aProcessId, String anExtension) throws SdkException {
        File file = null;
        try {
            // createTempFile uses the id as prefix and the extension as suffix with random
            // characters between them; an id shorter than three characters makes it throw
            // IllegalArgumentException, which is reported here as INTERNAL_ERROR.
            file = File.createTempFile(aProcessId, anExtension);
        } catch (Exception e) {
            logger.error("An error occurred while creating work file.", e);
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }
        // A second call for the same id replaces the tracked file, so only the latest one is
        // copied later.
        workFiles.put(aProcessId, file);
        return file;
    }

    @Override
    public void copyFinalWorkFile(String aProcessId, String anExtension, OutputStream anOutputStream)
            throws SdkException {
        File file = workFiles.get(aProcessId);
        if (file == null) {
            // The real temp name is only known through the map, so the message shows the name
            // pattern instead.
            throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, new String[]{aProcessId + "{random}" + anExtension});
        }
        if (!file.exists()) {
            throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, new String[]{file.getAbsolutePath()});
        }
        try {
            FileUtils.copyFile(file, anOutputStream);
        } catch (Exception e) {
            logger.error("An error occurred while writing final work file to outputstream.", e);
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }
        // Entries are removed only after the copy succeeded, so a failed copy leaves them in place
        // for another attempt.
        cache.remove(aProcessId);
        workFiles.remove(aProcessId);

    }

}
