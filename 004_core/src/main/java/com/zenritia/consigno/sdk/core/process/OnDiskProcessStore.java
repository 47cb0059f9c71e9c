/*
 * Persists each process as a file named by its id inside the configured store folder, and its work
 * file as id plus extension in the same folder. Every name goes through resolveInStoreFolder, so
 * an id that would lead out of the folder, such as "../x", is refused. store writes the bytes from
 * IProcess.serialize and getProcess reads them back with Java deserialization, so serialize has to
 * produce standard Java serialization output. copyFinalWorkFile deletes both files after a
 * successful copy, and files left behind are removed by age in ProcessStoreManager.
 */
package com.zenritia.consigno.sdk.core.process;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("disk")
@Component
public class OnDiskProcessStore implements IProcessStore {

	private static final Logger logger = LoggerFactory.getLogger(OnDiskProcessStore.class);

	private final File storeFolder;

    @Autowired
    public OnDiskProcessStore(ProcessConfiguration config) {
        // The folder is created once here and a failed mkdirs is not reported; createWorkFile
        // checks again and fails if it is still missing.
        storeFolder = config.getProcessStoreFileStore();
        if (!storeFolder.exists()) {
			storeFolder.mkdirs();
        }
	}

    @Override
	public IProcess getProcess(String aProcessId) throws SdkException {
        FileInputStream stream = null;
        File file = getProcessFile(aProcessId);
		try {
			stream = new FileInputStream(file);
			// Reads one Java-serialized object from the file; a result that is not an IProcess is
			// reported as a corrupted process rather than as a cast error.
			Object processObject = SerializationUtils.deserialize(stream);
			if (!(processObject instanceof IProcess)) {
				throw new SdkException(SdkError.INVALID_OR_CORRUPTED_SDK_PROCESS);
			}
			return (IProcess) processObject;
        } catch (SdkException e) {
			throw e;
        } catch (Exception e) {
			logger.error("An error occurred while deserializing external signature process: " + aProcessId);
			throw new SdkException(SdkError.INTERNAL_ERROR, e);
		} finally {
			// closeQuietly also accepts the null left when opening the stream failed.
			IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Both paths are canonicalized, which resolves "." and ".." and symbolic links, then compared
     * as string prefixes; the added separator makes a sibling folder fail, e.g. base /data/store/
     * and name ../store2/p give /data/store2/p, which is refused. A name resolving to the folder
     * itself, such as ".", is refused too, because its canonical path lacks the trailing
     * separator.
     */
    private File resolveInStoreFolder(String aName) throws IOException {
		File file = new File(storeFolder, aName);
		String base = storeFolder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("File name resolves outside of store folder: " + aName);
		}
		return file;
	}

    /**
     * A name outside the folder and a missing file both end as SDK_PROCESS_NOT_FOUND, so callers
     * see one error for both.
     */
    private File getProcessFile(String aProcessId) throws SdkException {
		File file;
		try {
			file = resolveInStoreFolder(aProcessId);
		} catch (IOException e) {
			logger.error("Process not found: " + aProcessId, e);
			throw new SdkException(SdkError.SDK_PROCESS_NOT_FOUND, new String[]{aProcessId});
		}
		if (!file.exists()) {
            logger.error("Process not found: " + aProcessId);
			throw new SdkException(SdkError.SDK_PROCESS_NOT_FOUND, new String[]{aProcessId});
        }
        return file;
	}

	@Override
	public void store(String aProcessId, IProcess aProcess) throws SdkException {
		FileOutputStream stream = null;
		try {
			File file = resolveInStoreFolder(aProcessId);
			// FileOutputStream creates or truncates the file, so storing under an existing id
			// replaces the earlier process.
			stream = new FileOutputStream(file);
			byte[] serializedProcess = aProcess.serialize();
			stream.write(serializedProcess);
		} catch (Exception e) {
			// Any failure, including a name outside the folder or a failing serialize, becomes
			// SDK_PROCESS_STORAGE_EXCEPTION.
			throw new SdkException(SdkError.SDK_PROCESS_STORAGE_EXCEPTION, e);
		} finally {
            IOUtils.closeQuietly(stream);
        }
	}

	@Override
	public File createWorkFile(String aProcessId, String anExtension) throws SdkException {
        // Checked again because the folder is only created once in the constructor and may be gone
        // since.
        if (!storeFolder.exists() && !storeFolder.mkdirs()) {
            String errorMsg = "Store folder does not exist and cannot be created: " + storeFolder.getAbsolutePath();
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
        File file;
        try {
            file = resolveInStoreFolder(aProcessId + anExtension);
        } catch (IOException e) {
            logger.error("Work file cannot be created: " + aProcessId + anExtension, e);
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }
        // An existing work file is returned as is with its content, so repeated calls for one id
        // share the same file.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                logger.error("Work file cannot be created: " + file.getPath(), e);
                throw new SdkException(SdkError.INTERNAL_ERROR, e);
            }
        }
		return file;
	}

	@Override
	public void copyFinalWorkFile(String aProcessId, String anExtension, OutputStream anOutputStream)
			throws SdkException {
		File workFile;
		try {
			// The lookup sits inside the try so its FILE_NOT_FOUND error passes through the
			// SdkException rethrow unchanged.
			workFile = getWorkFile(aProcessId, anExtension);
			FileUtils.copyFile(workFile, anOutputStream);
        } catch (SdkException e) {
			throw e;
        } catch (Exception e) {
			logger.error("An error occurred while writing final work file to outputstream.", e);
			throw new SdkException(SdkError.INTERNAL_ERROR, e);
		}
        // Cleanup runs only after a successful copy; if the process file was never stored,
        // getProcessFile throws SDK_PROCESS_NOT_FOUND here and the work file on the next line is
        // kept.
        FileUtils.deleteQuietly(getProcessFile(aProcessId));
        FileUtils.deleteQuietly(workFile);
	}

	/**
	 * Builds the same id plus extension name that createWorkFile used, so the extension must match
	 * exactly, e.g. ".pdf" in both calls.
	 */
	private File getWorkFile(String aProcessId, String anExtension) throws SdkException {
		File file;
		try {
			file = resolveInStoreFolder(aProcessId + anExtension);
		} catch (IOException e) {
			logger.error("Work file for process: " + aProcessId + anExtension + " not found!", e);
			throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, new String[]{aProcessId + anExtension});
		}
		if (!file.exists()) {
			logger.error("Work file for process: " + aProcessId + anExtension + " not found!");
            throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, new String[]{file.getAbsolutePath()});
        }
        return file;
    }

}
