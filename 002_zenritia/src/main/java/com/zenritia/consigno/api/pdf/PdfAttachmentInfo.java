/*
 * Plain holder for a PDF attachment's name, description, size and two dates, set and read through
 * accessors with no checks.
 */
package com.zenritia.consigno.api.pdf;

import java.util.Date;

/**
 * The descriptive information of a file attached to a PDF.
 */
public class PdfAttachmentInfo {

    private String fileName;
    private String description;
    /**
     * Size in octets (bytes); 0 until set, since it is a primitive.
     */
    private long fileSizeInOctets;
    /**
     * Date is mutable and the accessors pass the same instance in and out, so changing a returned
     * date changes this object.
     */
    private Date creationDate;
    private Date lastModificationDate;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getFileSizeInOctets() {
        return fileSizeInOctets;
    }

    public void setFileSizeInOctets(long fileSizeInOctets) {
        this.fileSizeInOctets = fileSizeInOctets;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }
}
