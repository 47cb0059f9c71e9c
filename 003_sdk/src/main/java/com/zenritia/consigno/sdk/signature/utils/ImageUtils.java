/*
 * Turns an image reference into raw bytes. A string starting with data:image/ has its Base64
 * payload after the comma decoded, and any other non-blank string is read fully from the stream
 * that CLIUtils.getInputStream opens for it.
 */
package com.zenritia.consigno.sdk.signature.utils;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.CLIUtils;

import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {

    private static final Logger logger = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * Returns null for null, empty or whitespace-only input instead of throwing, so callers
     * passing the result on must accept null.
     */
    public static byte[] getImageFromDataURI(String imageDataURI) throws Exception {
        if (StringUtils.isBlank(imageDataURI)) {
            return null;
        }
        byte[] rawImg = null;
        // From data:image-style base64 data uri
        if (imageDataURI.startsWith("data:image/")) {
            // Keeps everything from the first comma onward, so the media type and any marker
            // before the comma are not fed to the decoder.
            String imgBase64 = imageDataURI.substring(imageDataURI.indexOf(","));
            rawImg = Base64.decodeBase64(imgBase64);
        }
        // From file path
        else {
            InputStream input = null;
            try {
                input = CLIUtils.getInputStream(imageDataURI);
                if (input == null) {
                    // Thrown inside the try, so the catch below logs it and rethrows an exception
                    // of the same kind.
                    throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, imageDataURI);
                }
                rawImg = IOUtils.toByteArray(input);
            }
            catch (Exception e) {
                logger.error("Error while fetching image", e);
                // Any failure here, including a null stream or a read error, reaches the caller as
                // FILE_NOT_FOUND_EXCEPTION carrying the original string, and the underlying cause
                // appears only in the log.
                throw new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, imageDataURI);
            }
            finally {
                if (input != null) {
                    IOUtils.closeQuietly(input);
                }
            }
        }
        return rawImg;
    }

}
