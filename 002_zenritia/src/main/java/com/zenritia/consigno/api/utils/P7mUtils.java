/*
 * Unwraps a CMS signed-data (p7m) stream and returns its signed content as a new in-memory stream.
 * A static block runs a one-time setup call when the class first loads.
 */
package com.zenritia.consigno.api.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedData;

public class P7mUtils {

    static {
        EntrustUtils.initialize(false);
    }

    private P7mUtils() {
    }

    public static InputStream decodeP7mStream(final InputStream aP7mFile) throws Exception {
        ByteArrayOutputStream out = null;
        try {
            final CMSSignedData cms = new CMSSignedData(aP7mFile);

            out = new ByteArrayOutputStream();
            // The whole signed content is buffered in memory before it is returned.
            cms.getSignedContent().write(out);
            final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            return in;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

}
