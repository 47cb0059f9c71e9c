/*
 * Sends batches of usage events to the stats service as one gzipped JSON array, Base64-encoded in
 * a form post. Each batch is first written to disk as a .archive file in the stats folder of the
 * application store, and it is deleted only after a 2xx response, so batches that fail to send
 * stay on disk. uploadArchived later walks those files, resends each one and deletes it on
 * success. A serialization error loses the batch, while an archive error loses only the local
 * copy.
 */
package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.acl.Settings;
import com.zenritia.consigno.api.utils.ApiUtils;
import com.zenritia.consigno.api.utils.ProxyFriendlyHttpClient;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageDataUpload {

    private final static Logger LOGGER = LoggerFactory.getLogger(UsageDataUpload.class);

    /**
     * Created at class load if missing; both archive and uploadArchived rely on it.
     */
    private final static File STORE_LOCATION = new File(ApiUtils.getApplicationStore(), "stats");

    static {
        if (!STORE_LOCATION.exists()) {
            STORE_LOCATION.mkdirs();
        }
    }

    public void upload(final List<UsageDataEvent> anEvents) {
        // An empty list sends nothing and leaves no archive.
        if (anEvents.isEmpty()) {
            return;
        }
        LOGGER.debug("Uploading " + anEvents.size() + " events.");
        BufferedWriter writer = null;
        byte[] binaryEvents = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final GZIPOutputStream zip = new GZIPOutputStream(out);
            writer = new BufferedWriter(new OutputStreamWriter(zip, "UTF-8"));
            // Events are joined by commas inside brackets, so two events give [e1,e2], one JSON
            // array.
            writer.append("[");
            boolean first = true;
            for (UsageDataEvent event : anEvents) {
                if (!first) {
                    writer.append(",");
                }
                writer.append(event.toJsonString());
                if (first) {
                    first = false;
                }
            }
            writer.append("]");
            // Closing the writer flushes the text into the gzip stream and writes the gzip
            // trailer; the bytes must be taken only after this, or the payload would be truncated.
            writer.close();
            zip.close();
            out.close();
            binaryEvents = out.toByteArray();

        } catch (final Exception e) {
            // One failing event, such as an ApiException from toJsonString, drops the whole batch
            // without archiving it.
            LOGGER.error("Problem occured during events serialization. Events will be lost.", e);
            return;
        } finally {
            IOUtils.closeQuietly(writer);
        }
        // The archive is written before the post, so a failed post still leaves the batch for
        // uploadArchived; a null archive means only the local copy is missing, and the post still
        // goes ahead.
        final File archive = archive(binaryEvents);
        try {
            upload(binaryEvents);
            if (archive != null) {
                archive.delete();
            }
        } catch (final Exception e) {
            // The exception is not rethrown; the kept archive is the only retry path.
            LOGGER.warn("Failed to upload the events. Events are safe in archive...");
        }
    }

    private void upload(final byte[] aSerializedEvents) throws Exception {
        int statusCode;
        try {
            statusCode = post(aSerializedEvents);
        } catch (final Exception e) {
            LOGGER.warn("An error occurred while transmitting the events: " + e.getMessage());
            throw e;
        }
        final String statusCodeString = Integer.toString(statusCode);
        // Any 2xx code, such as 200 or 204, counts as success; 302 or 500 raise an exception, so
        // the caller keeps the archive.
        if (statusCodeString.startsWith("2")) {
            LOGGER.debug("Uploaded binary events.");
        } else {
            LOGGER.warn("Upload failed with status code " + statusCodeString);
            throw new Exception("Upload failed with status code " + statusCodeString);
        }
    }

    /**
     * Stores the stats as an archive in the disk.
     */
    private File archive(final byte[] aSerializedEvents) {
        try {
            // The file is written under a temporary name and then renamed to a random UUID with
            // the .archive suffix, so uploadArchived, which lists only .archive files, does not
            // pick up a half-written file.
            final File archive = File.createTempFile("events", "", STORE_LOCATION);
            FileUtils.writeByteArrayToFile(archive, aSerializedEvents);
            final File finalArchive = new File(STORE_LOCATION, UUID.randomUUID().toString() + ".archive");
            archive.renameTo(finalArchive);
            LOGGER.debug("Archived events in " + finalArchive.getAbsolutePath());
            return finalArchive;
        } catch (final IOException e) {
            LOGGER.error("Could not archive events. Loosing them.", e);
            return null;
        }
    }

    private int post(final byte[] aByteArray) throws Exception {
        LOGGER.debug("Sending request to stats service.");
        final ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient();
        try {
            // The target URL is built from the current license key; the body is a single form
            // field named data that holds the Base64 text.
            final HttpPost postMethod = new HttpPost(Settings.getStatsServiceUrl(LicenseManager.INSTANCE.getLicenseKey()));
            final String binaryData = Base64.encodeBase64String(aByteArray);
            final List<NameValuePair> nameValue = new ArrayList<>(1);
            nameValue.add(new BasicNameValuePair("data", binaryData));
            postMethod.setEntity(new UrlEncodedFormEntity(nameValue));
            // The response and the client are both closed after each post, so no connection is
            // reused between batches.
            postMethod.setHeader("Connection", "Close");
            final CloseableHttpResponse resp = httpClient.execute(postMethod);
            try {
                final int statusCode = resp.getStatusLine().getStatusCode();
                LOGGER.debug("Received response {} from stats service.", statusCode);
                return statusCode;
            } finally {
                if (resp != null) {
                    IOUtils.closeQuietly(resp);
                }
            }

        } finally {
            if (httpClient != null) {
                IOUtils.closeQuietly(httpClient);
            }
        }

    }

    /**
     * Each archive is tried on its own: a failed read or post is logged, the file stays for the
     * next run, and the loop moves on to the other files.
     */
    public void uploadArchived() {
        final File[] archives = STORE_LOCATION.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".archive");
            }
        });
        LOGGER.debug(archives.length + " archives to upload.");

        for (final File archive : archives) {
            try {
                final byte[] data = FileUtils.readFileToByteArray(archive);
                upload(data);
                LOGGER.debug("Uploaded events contained in " + archive.getAbsolutePath());
                // A file that cannot be deleted is sent again on the next run, which duplicates
                // its events on the service.
                if (!archive.delete()) {
                    LOGGER.warn("Archive " + archive.getAbsolutePath() + " could not be deleted. Upload will be reattempted on next execution, which is bad!");
                }
            } catch (final Exception e) {
                LOGGER.warn("Upload failed for " + archive.getAbsolutePath() + " because of: " + e.getMessage());
            }
        }
    }

}
