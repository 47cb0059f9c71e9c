/*
 * Copies native libraries named by NativeLibs annotations from the classpath into a repository
 * folder, adds that folder to the library search path and loads each copied library. All of this
 * happens in postConstruct once the bean is built. Built with no arguments it does nothing;
 * CoreConfiguration uses that form off Windows.
 */
package com.zenritia.consigno.sdk.core;

import com.zenritia.consigno.api.utils.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the native libs declared with {@link NativeLibs} from the classpath into a repository folder,
 * adds this folder to the java.library.path and loads the libs.
 */
public class NativeLibsProcessor {

    private final static Logger logger = LoggerFactory.getLogger(NativeLibsProcessor.class);

    /**
     * Null means disabled. When it is set, every holder class must carry NativeLibs, since
     * postConstruct reads that annotation without a null check.
     */
    private File repository;
    private Class<?>[] nativeLibsHolder;

    public NativeLibsProcessor() {
    }

    public NativeLibsProcessor(final File aNativeLibsContainer, final Class<?>... aNativeLibsHolder) {
        this.repository = aNativeLibsContainer;
        this.nativeLibsHolder = aNativeLibsHolder;
    }


    @PostConstruct
    public void postConstruct() {
        if (repository == null) {
            return;
        }

        // Example: on a 64-bit JVM ARCH is "64", so libraries are looked up under /native/win/64/.
        final String libsPath = "/native/win/" + SDKUtils.ARCH + "/";
        logger.debug("Will search for native libs in {}", libsPath);
        logger.debug("Will copy native libs to {}", repository.getAbsolutePath());

        try {
            // Must happen before any load, since System.loadLibrary searches the library path; any
            // failure here aborts bean creation as IllegalStateException.
            SystemUtils.addLibraryPath(repository.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> c : nativeLibsHolder) {
            NativeLibs nativeLibs = c.getAnnotation(NativeLibs.class);
            String[] libs = nativeLibs.value();
            for (String lib : libs) {
                // The leading slash makes the resource path absolute on the classpath. A missing
                // resource is only logged, and that library is neither copied nor loaded.
                final InputStream input = getClass().getResourceAsStream(libsPath + lib);
                if (input == null) {
                    logger.debug("Could not find native lib {} in {}", lib, libsPath);
                } else {
                    final File libFile = new File(repository, lib);
                    OutputStream output = null;
                    try {
                        // FileOutputStream overwrites any file already in the repository with the
                        // classpath copy.
                        output = new FileOutputStream(libFile);
                        IOUtils.copy(input, output);
                    } catch (FileNotFoundException notFound) {
                        logger.error("Cannot find library with path " + libFile.getAbsolutePath(), notFound);
                    } catch (Exception e) {
                        logger.error("Error while trying to copy native lib {} in {}", lib, repository, e);
                    } finally {
                        IOUtils.closeQuietly(output);
                        IOUtils.closeQuietly(input);
                    }
                    // The text before the first dot is the library name, so foo.dll is loaded as
                    // foo; a name without a dot makes substring throw.
                    System.loadLibrary(lib.substring(0, lib.indexOf('.')));
                }
            }
        }
    }
}
