/*
 * Orders File objects by their canonical paths through IntuitiveStringComparator, so different
 * spellings of one path compare by the same resolved string.
 */
package com.zenritia.consigno.api.utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathComparator implements Comparator<File>, Serializable {

    private static final Logger logger = LoggerFactory.getLogger(FilePathComparator.class);

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(final File f1, final File f2) {
        IntuitiveStringComparator comparator = new IntuitiveStringComparator();
        try {
            return comparator.compare(f1.getCanonicalPath(), f2.getCanonicalPath());
        } catch (IOException e) {
            logger.error("An error occurred while comparing files",e);
            throw new IllegalArgumentException(e);
        }
    }

}
