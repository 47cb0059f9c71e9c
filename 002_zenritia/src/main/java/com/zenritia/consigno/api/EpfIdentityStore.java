/*
 * Keeps a plain-text preferences file under the application store that lists EPF identity files,
 * one absolute path per line, and turns it into Certificate objects. Reading creates an empty file
 * when none exists and skips blank or unusable lines. It prefixes each path with a file URI
 * scheme, so Certificate classifies it by its .epf suffix, and it sorts the result by path in
 * natural order. Registration appends a path only when the file already exists and the certificate
 * is not yet listed. Duplicates are judged by Certificate.equals, which compares location URIs.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.IdentityStoreFactory.IdentityStoreType;
import com.zenritia.consigno.api.signature.IIdentityStore;
import com.zenritia.consigno.api.utils.ApiUtils;
import com.zenritia.consigno.api.utils.IntuitiveStringComparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores in a file the absolute file paths to EPF certificate identity files.
 */
public class EpfIdentityStore implements IIdentityStore
{

    private static final Logger logger = LoggerFactory.getLogger(EpfIdentityStore.class);

    // Prefix turning an absolute file path into a file URI.
    public static final String STORE_PREFIX = "file:///";
    private static final String STORE_LOCATION = ApiUtils.getApplicationStore() + File.separator + "preferences" + File.separator
                                                 + ".epfIdentitiesFilePaths";
    /**
     * Orders certificates by their URI path without the leading slash, using a natural-order
     * string comparison. A new comparator instance is made for each compare call.
     */
    private static Comparator<Certificate> certificateComparator = new Comparator<Certificate>()
    {
        @Override
        public int compare(Certificate c1, Certificate c2)
        {
            IntuitiveStringComparator comp = new IntuitiveStringComparator();
            return comp.compare(c1.getURIPath(), c2.getURIPath());
        }
    };


    @Override
    public IdentityStoreFactory.IdentityStoreType getIdentityStoreType()
    {
        return IdentityStoreType.EPF;
    }

    @Override
    public List<Certificate> getCertificateIdentities() throws Exception
    {
        File fileStore = new File(STORE_LOCATION);
        if (!fileStore.exists())
        {
            // A missing store is created empty so that a later registration has a file to append
            // to.
            flush();
            return Collections.emptyList();
        }
        return read(fileStore);
    }

    private static void flush()
    {
        try
        {
            // Writes an empty string with append false, and commons-io creates any missing parent
            // directories. A failure is only logged, which leaves the store absent.
            FileUtils.write(new File(EpfIdentityStore.STORE_LOCATION), "", Charset.defaultCharset(), false);
        }
        catch (IOException e)
        {
            logger.warn("Unable to create file store: {}", EpfIdentityStore.STORE_LOCATION, e);
        }
    }

    private static List<Certificate> read(File aPreferencesFile)
    {
        File fileStore = new File(STORE_LOCATION);
        if (!fileStore.exists())
        {
            flush();
            return Collections.emptyList();
        }

        try
        {
            logger.info("Reading Certificate Identity File Store: " + fileStore.getAbsolutePath());

            List<String> lines = FileUtils.readLines(fileStore, Charset.defaultCharset());
            List<Certificate> certificateIdentities = new ArrayList<Certificate>();

            for (String line : lines)
            {
                if (StringUtils.isNotBlank(line))
                {
                    File file = new File(line);

                    try
                    {
                        logger.info("Adding certificate identity " + STORE_PREFIX + file.getAbsolutePath());
                        Certificate cert = new Certificate(STORE_PREFIX + file.getAbsolutePath());

                        certificateIdentities.add(cert);

                        logger.info("Certificate identity added.");
                    }
                    catch (Exception e)
                    {
                        // A line that does not parse as a URI is logged and skipped, so one bad
                        // entry does not drop the others.
                        logger.error("Unable to create certificate from epf file path: {}", file.getAbsolutePath(), e);
                    }
                }
            }

            Collections.sort(certificateIdentities, certificateComparator);
            return certificateIdentities;

        }
        catch (IOException e)
        {
            logger.error("Unable to read file store: " + EpfIdentityStore.STORE_LOCATION, e);
        }
        return Collections.emptyList();
    }

    public static void registerNewPreferredCertificateIdentity(Certificate aCertificate) throws IOException
    {
        File fileStore = new File(STORE_LOCATION);
        // Nothing is written if the store file is missing, since getCertificateIdentities creates
        // it. The duplicate check rereads the whole file each time.
        if (fileStore.exists() && !isDuplicate(aCertificate, fileStore))
        {
            // File(URI) needs an absolute hierarchical file URI; other locations throw
            // IllegalArgumentException.
            File certificateIdentityFile = new File(aCertificate.getLocation());
            String certificateIdentityLocation = certificateIdentityFile.getAbsolutePath();

            if (ApiUtils.isRunningOnMac())
            {
                // Stores the path in NFC normalized form on Mac.
                logger.info("Before NFC Normalization: " + certificateIdentityLocation);
                certificateIdentityLocation = Normalizer.normalize(certificateIdentityLocation, Normalizer.Form.NFC);
            }

            logger.info("Stores new preferred certificate identity location: " + certificateIdentityLocation);
            // Appends one line ending with the platform line separator and keeps existing entries.
            FileUtils.writeLines(fileStore, Collections.singletonList(certificateIdentityLocation), true);
        }
    }

    private static boolean isDuplicate(Certificate aCertificate, File aFileStore)
    {
        List<Certificate> certificates = read(aFileStore);
        return certificates.contains(aCertificate);
    }

}
