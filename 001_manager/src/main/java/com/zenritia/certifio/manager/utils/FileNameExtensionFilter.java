package com.zenritia.certifio.manager.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filter for the AWT file dialog: accepts the files with the given extension, ignoring
 * case, and the directories, so that the user can still browse.
 */
public class FileNameExtensionFilter implements FilenameFilter {

    private final String suffix;

    /**
     * @param anExtension the extension without its dot, e.g. "epf"
     */
    public FileNameExtensionFilter(final String anExtension) {
        // With "epf" the suffix becomes ".epf". It is lower-cased here, and the name in accept(),
        // so "A.EPF" matches too.
        suffix = "." + anExtension.toLowerCase();
    }

    @Override
    public boolean accept(final File aDirectory, final String aName) {
        // The cheap name test runs first. Directories pass whatever their name so the user can
        // browse into them.
        return aName.toLowerCase().endsWith(suffix) || new File(aDirectory, aName).isDirectory();
    }
}
