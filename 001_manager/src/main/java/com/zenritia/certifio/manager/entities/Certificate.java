/*
 * Describes one certificate for the manager's JSON responses, built either from a certificate file
 * on disk or from a certificate entry read from a device. The device constructor parses the
 * subject DN with Bouncy Castle to fill the common name, organization unit and a display name, and
 * marks MSCAPI entries with an mscapi URL and the capi flag. Identity rests on deviceId alone:
 * equals and hashCode both use only that field, so two entries with the same device id count as
 * one in sets and maps.
 */
package com.zenritia.certifio.manager.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenritia.certifio.manager.utils.DNUtils;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;

import java.io.File;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificate {
    private static Logger logger = LoggerFactory.getLogger(Certificate.class);

    private String type;
    private String url;
    private String cn;
    private String deviceId;
    private String org;
    private String dn;
    private String encodedForm;
    private String displayName;
    private boolean capi;
    /**
     * Jackson writes this date as text in the given pattern, with milliseconds and a numeric zone
     * offset, rather than as an epoch number.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Date notBefore;

    /**
     * The no-argument constructor lets a JSON mapper create an empty instance and fill it through
     * the setters.
     */
    public Certificate() {
        super();
    }

    public Certificate(final DeviceType aDeviceType, final File aFile) {
        this(aDeviceType.getName(), aFile);
    }

    /**
     * Null or non-existent files are rejected with IllegalArgumentException before any field is
     * set. For /tmp/a.epf the url becomes file:/tmp/a.epf, deviceId the absolute path and
     * displayName a.epf, while cn, dn, org and encodedForm stay null.
     */
    public Certificate(final String aDeviceType, final File aFile) {
        super();
        if (aFile == null) {
            throw new IllegalArgumentException("File is mandatory");
        } else if (!aFile.exists()) {
            throw new IllegalArgumentException("File does not exist");
        }

        this.type = aDeviceType;
        this.url = aFile.toURI().toString();
        this.deviceId = aFile.getAbsolutePath();
        this.setDisplayName(aFile.getName());
        this.setCapi(false);
    }

    /**
     * type must be assigned first because setUrlFromInfo and setCapi read it, and cn and org must
     * be parsed before displayName is composed from them.
     */
    public Certificate(final String aType, final String aDeviceId, final DeviceContent.CertInfo info) throws Exception {
        super();
        this.type = aType;
        this.deviceId = aDeviceId;
        this.setUrlFromInfo(info);
        this.setCnFromInfo(info);
        this.setDnFromInfo(info);
        this.setOrgFromInfo(info);
        this.encodedForm = Base64.encodeBase64String(info.getEncodedCert());
        // Example: subject CN=Test User, OU=Sales gives "Test User (Sales)"; with no OU the
        // display name is just the CN.
        this.displayName = cn + (org != null ? " (" + org + ")" : "");
        this.setNotBefore(info.getNotBefore());
        // capi is true only when type equals "mscapi" ignoring case, the same test setUrlFromInfo
        // uses.
        this.setCapi(DeviceType.MSCAPI.getName().equalsIgnoreCase(this.type));
    }

    /**
     * Hashes only deviceId to stay consistent with equals; a null deviceId gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        return result;
    }

    /**
     * Two null deviceIds compare equal, and a subclass instance never equals a Certificate because
     * the classes must match exactly.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Certificate other = (Certificate) obj;
        if (deviceId == null) {
            if (other.deviceId != null)
                return false;
        } else if (!deviceId.equals(other.deviceId))
            return false;
        return true;
    }

    /**
     * Any exception from DNUtils propagates out of the device constructor, so a DN it cannot
     * process aborts construction.
     */
    private void setDnFromInfo(final DeviceContent.CertInfo info) throws Exception {
        setDn(DNUtils.toLowerCaseRDNs(info.getSubjectDn()));
    }

    /**
     * Only the first OU RDN is used; if the subject has none, a warning is logged and org stays
     * null.
     */
    private void setOrgFromInfo(final DeviceContent.CertInfo info) {
        final X500Name n = new X500Name(info.getSubjectDn());
        final RDN[] rdns = n.getRDNs(BCStyle.OU);
        if (rdns == null || rdns.length == 0) {
            logger.warn("Unable to identify Organization Unit");
            return;
        }

        final RDN ou = rdns[0];
        if (!ou.isMultiValued()) {
            // valueToString returns the value in its RFC 4514 string form, so special characters
            // come back escaped.
            this.setOrg(IETFUtils.valueToString(rdns[0].getFirst().getValue()));
        } else {
            // In a multi-valued RDN such as OU=Sales+CN=Test User, each OU attribute is visited
            // and the last one wins.
            final AttributeTypeAndValue[] tvs = ou.getTypesAndValues();
            for (AttributeTypeAndValue tv : tvs) {
                if (tv.getType().equals(BCStyle.OU)) {
                    this.setOrg(IETFUtils.valueToString(tv.getValue()));
                }
            }
        }
    }

    /**
     * Follows the same rules as setOrgFromInfo for CN: first CN RDN only, last CN value wins in a
     * multi-valued RDN, and cn stays null when absent.
     */
    private void setCnFromInfo(final DeviceContent.CertInfo info) {
        final X500Name n = new X500Name(info.getSubjectDn());
        final RDN[] rdns = n.getRDNs(BCStyle.CN);
        if (rdns == null || rdns.length == 0) {
            logger.warn("Unable to identify Common Name");
            return;
        }

        final RDN cn = rdns[0];
        if (!cn.isMultiValued()) {
            this.setCn(IETFUtils.valueToString(rdns[0].getFirst().getValue()));
        } else {
            final AttributeTypeAndValue[] tvs = cn.getTypesAndValues();
            for (AttributeTypeAndValue tv : tvs) {
                if (tv.getType().equals(BCStyle.CN)) {
                    this.setCn(IETFUtils.valueToString(tv.getValue()));
                }
            }
        }
    }

    private void setUrlFromInfo(final DeviceContent.CertInfo info) {
        if (DeviceType.MSCAPI.getName().equalsIgnoreCase(this.type)) {
            this.setUrl("mscapi://CURRENT_USER/" + info.getSubjectDn());
        }
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * @return the cn
     */
    public String getCn() {
        return cn;
    }

    /**
     * @param cn the cn to set
     */
    public void setCn(final String cn) {
        this.cn = cn;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @param org the org to set
     */
    public void setOrg(final String org) {
        this.org = org;
    }

    /**
     * @return the org
     */
    public String getOrg() {
        return org;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @return the dn
     */
    public String getDn() {
        return dn;
    }

    /**
     * @param dn the dn to set
     */
    public void setDn(final String dn) {
        this.dn = dn;
    }

    /**
     * @return the encodedForm
     */
    public String getEncodedForm() {
        return encodedForm;
    }

    /**
     * @param anEncodedForm the encodedForm to set
     */
    public void setEncodedForm(final String anEncodedForm) {
        this.encodedForm = anEncodedForm;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the capi
     */
    public boolean isCapi() {
        return capi;
    }

    /**
     * @param capi the capi to set
     */
    public void setCapi(final boolean capi) {
        this.capi = capi;
    }

    /**
     * @return the notBefore
     */
    public Date getNotBefore() {
        return notBefore;
    }

    /**
     * @param aNotBefore the notBefore to set
     */
    public void setNotBefore(final Date aNotBefore) {
        this.notBefore = aNotBefore;
    }
}
