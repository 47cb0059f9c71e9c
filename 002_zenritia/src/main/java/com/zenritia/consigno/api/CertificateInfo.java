/*
 * Captures identifying details of an X.509 certificate at construction: the subject DN string, the
 * serial number, organization, unit and common name read from the subject principal through
 * DNUtils, the certificate policies through CertificateUtils, and one subject alternative name.
 * Only the alternative name can change afterwards, and the test-only flag is computed on demand.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.DNUtils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateInfo
{

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateInfo.class);

    private final String subjectName;
    private final String commonName;
    private final String serialNumber;
    private final String organizationUnit;
    private final String organization;
    /**
     * Stays null when the certificate has no string-valued alternative name.
     */
    private String subjectAltName;
    /**
     * A HashSet, so repeated policy identifiers collapse and iteration order is unspecified.
     */
    private final Set<String> policies;

    public CertificateInfo(X509Certificate aCertificate)
    {
        X500Principal principal = aCertificate.getSubjectX500Principal();

        // Read through getSubjectDN, unlike the other name fields, which come from the
        // X500Principal.
        subjectName = aCertificate.getSubjectDN().getName();
        serialNumber = DNUtils.extractSerialNumber(principal);
        organization = DNUtils.extractOrgName(principal);
        organizationUnit = DNUtils.extractOrgUnitName(principal);
        commonName = DNUtils.extractCommonName(principal);

        policies = new HashSet<String>();
        policies.addAll(CertificateUtils.getCertificatePolicies(aCertificate));

        // Parsing errors are only logged, so construction still succeeds.
        parseSubjectAltNames(aCertificate);
    }

    @Override
    public String toString()
    {
        return "CertificateInfo [subjectName=" + subjectName + "]";
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getOrganizationUnit()
    {
        return organizationUnit;
    }

    public String getOrganization()
    {
        return organization;
    }

    public String getSubjectAltName()
    {
        return subjectAltName;
    }

    public void setSubjectAltName(String subjectAltName)
    {
        this.subjectAltName = subjectAltName;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    public String getCommonName()
    {
        return commonName;
    }

    /**
     * Uses only the first alternative name entry. Each entry is a list of an Integer type tag
     * followed by the value, so index 1 is the value. It is kept only when it is a String, as for
     * email, DNS or URI names; other types arrive as byte arrays and are ignored.
     */
    private void parseSubjectAltNames(X509Certificate aCertificate)
    {

        try
        {
            Collection<List<?>> subjectAltNames = aCertificate.getSubjectAlternativeNames();
            if (subjectAltNames != null)
            {
                Iterator<List<?>> iterator = subjectAltNames.iterator();
                if (iterator.hasNext())
                {
                    List<?> generalNames = iterator.next();
                    if ((generalNames != null) && !generalNames.isEmpty())
                    {
                        Object rfc822Name = generalNames.get(1);
                        if (rfc822Name instanceof String)
                        {
                            setSubjectAltName((String) rfc822Name);
                        }
                    }
                }
            }
        }
        catch (CertificateParsingException e)
        {
            LOGGER.warn("Error while parsing subjectAltNames of certificate.", e);
        }
    }

    public Set<String> getCertificatePolicies()
    {
        return policies;
    }

    public boolean isIntendedForTestsOnly()
    {
        // Passes this object, so the decision can rest only on the fields extracted here.
        return CertificateUtils.isTestCertificate(this);
    }
}
