package com.zenritia.certifio.manager.entities;

/**
 * Holds a version string and an autoupdate string, both stored as raw text with no parsing or
 * validation.
 */
public class ApplicationDescriptor {
    private String version;
    private String autoupdate;

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }
    /**
     * @param version the version to set
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * @return the autoupdate
     */
    public String getAutoupdate() {
        return autoupdate;
    }

    /**
     * @param autoupdate the autoupdate to set
     */
    public void setAutoupdate(final String autoupdate) {
        this.autoupdate = autoupdate;
    }
}
