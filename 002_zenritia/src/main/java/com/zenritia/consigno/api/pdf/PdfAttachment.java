package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PRStream;

import java.util.Date;

/**
 * Pairs the raw PDF stream of an attached file with its descriptive information. All file
 * properties are stored in the PdfAttachmentInfo, not in this class.
 */
public class PdfAttachment {

    private PRStream prStream;

    /**
     * Created eagerly, so the getters and setters work on a new instance without any setup.
     */
    private PdfAttachmentInfo attachmentInfo = new PdfAttachmentInfo();

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists only the descriptive information. The stream content is left out of the text.
        return "PdfAttachment [fileName="
                + attachmentInfo.getFileName()
                + ", description="
                + attachmentInfo.getDescription()
                + ", fileSizeInOctets="
                + attachmentInfo.getFileSizeInOctets()
                + ", creationDate="
                + attachmentInfo.getCreationDate()
                + ", lastModificationDate="
                + attachmentInfo.getLastModificationDate()
                + "]";
    }

    /**
     * Returns the {@link PRStream} associated with this attachment
     *
     * @return the associated {@link PRStream}
     */
    public PRStream getPRStream() {
        return prStream;
    }

    /**
     * Sets the {@link PRStream} associated with this attachment
     *
     * @param aPRStream the {@link PRStream} to associate
     */
    public void setPRStream(PRStream aPRStream) {
        this.prStream = aPRStream;
    }

    /**
     * Returns this attached file's name
     *
     * @return the attached file's name
     */
    public String getFileName() {
        return attachmentInfo.getFileName();
    }

    /**
     * Sets this attached file's name
     *
     * @param fileName the attached file's name
     */
    public void setFileName(String fileName) {
        attachmentInfo.setFileName(fileName);
    }

    /**
     * Returns this attached file's description
     *
     * @return the attached file's description
     */
    public String getDescription() {
        return attachmentInfo.getDescription();
    }

    /**
     * Sets this attached file's description
     *
     * @param description the attached file's description
     */
    public void setDescription(String description) {
        attachmentInfo.setDescription(description);
    }

    /**
     * Returns the attached file's size in octets.
     *
     * @return the attached file's size in octets
     */
    public long getFileSizeInOctets() {
        return attachmentInfo.getFileSizeInOctets();
    }

    /**
     * Sets the attached file's size in octets.
     *
     * @param fileSizeInOctets the attached file's size in octets
     */
    public void setFileSizeInOctets(long fileSizeInOctets) {
        attachmentInfo.setFileSizeInOctets(fileSizeInOctets);
    }

    /**
     * Returns the attached file's creation date
     *
     * @return the attached file's creation date
     */
    public Date getCreationDate() {
        return attachmentInfo.getCreationDate();
    }

    /**
     * Sets the attached file's creation date
     *
     * @param creationDate the attached file's creation date
     */
    public void setCreationDate(Date creationDate) {
        attachmentInfo.setCreationDate(creationDate);
    }

    /**
     * Returns the attached file's last modification date
     *
     * @return the attached file's last modification date
     */
    public Date getLastModificationDate() {
        return attachmentInfo.getLastModificationDate();
    }

    /**
     * Sets the attached file's last modification date
     *
     * @param lastModificationDate the attached file's last modification date
     */
    public void setLastModificationDate(Date lastModificationDate) {
        attachmentInfo.setLastModificationDate(lastModificationDate);
    }

    /**
     * Returns the container of the attached file information
     *
     * @return the attached file information
     */
    public PdfAttachmentInfo getAttachmentInfo() {
        // Returns the live container, so changes made to it show up in this attachment's getters.
        return attachmentInfo;
    }

    /**
     * Sets the container of the attached file information
     *
     * @param attachmentInfo the attached file information
     */
    public void setAttachmentInfo(PdfAttachmentInfo attachmentInfo) {
        // Replaces every file property at once. After setting null, the name, size and date
        // accessors throw NullPointerException.
        this.attachmentInfo = attachmentInfo;
    }
}
