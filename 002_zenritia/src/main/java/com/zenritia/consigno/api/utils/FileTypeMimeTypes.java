package com.zenritia.consigno.api.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class providing a small internal lookup table to map file extensions to mime types.
 */
public class FileTypeMimeTypes {

    public final static String DEFAULT_GENERIC_MIME_TYPE = "application/octet-stream";
    
    /**
     * Keys are lower-case extensions with no leading dot, because lookups lower-case their
     * argument. "PDF" finds "pdf", but ".pdf" falls back to the default.
     */
    private static Map<String, String> internalMap = new HashMap<String, String>();
    
    static {
        internalMap.put("bmp", "image/bmp");
        internalMap.put("doc", "application/msword");
        internalMap.put("docx", "application/msword");
        internalMap.put("dwg", "application/acad");
        internalMap.put("gif", "image/gif");
        internalMap.put("jpe", "image/jpeg");
        internalMap.put("jpeg", "image/jpeg");
        internalMap.put("jpg", "image/jpeg");
        internalMap.put("p7m", "application/pkcs7-mime");
        internalMap.put("pdf", "application/pdf");
        internalMap.put("png", "image/png");
        internalMap.put("ppt", "application/mspowerpoint");
        internalMap.put("pptx", "application/mspowerpoint");
        internalMap.put("rtf", "application/rtf");
        internalMap.put("tif", "image/tiff");
        internalMap.put("tiff", "image/tiff");
        internalMap.put("txt", "text/plain");
        internalMap.put("xml", "application/xml");
        internalMap.put("zip", "application/zip");
    }

    /**
     * Returns the mimetype of a given file extension.
     * 
     * Will return {@linkplain FileTypeMimeTypes#DEFAULT_GENERIC_MIME_TYPE} when
     * the <code>aFileExtension</code> cannot be matched
     * 
     * @param aFileExtension the file extension, case-insensitive
     * @return mimetype
     */
    public static String getMimeType(String aFileExtension) {
        // A null extension throws a NullPointerException here rather than returning the default.
        String theType = internalMap.get(aFileExtension.toLowerCase());
        // A blank mapped value is treated like a missing one.
        return (theType==null || theType.trim().isEmpty()) ? DEFAULT_GENERIC_MIME_TYPE : theType;
    }
}
