package com.zenritia.consigno.api;

import com.entrust.toolkit.capi.CertContext;
import com.zenritia.consigno.api.IdentityStoreFactory.IdentityStoreType;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.EntrustCapiLoader;
import com.zenritia.consigno.api.signature.EpfFileStoreLoader;
import com.zenritia.consigno.api.signature.ICertificateLoader;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.Pkcs12FileStoreLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names a digital identity either by URI or by an injected IDigitalIdentity. Equality and hash use
 * only the location, so two instances with the same URI but different passwords or aliases compare
 * equal.
 */
public class Certificate
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Certificate.class);

    /**
     * Static, so one listener is shared by every Certificate in the JVM. Setting it replaces the
     * previous one.
     */
    private static CertificateSuccessfulAccessListener listener;
    protected URI location;
    private PasswordHolder fileStorePasswordHolder;
    private String alias;
    private PasswordHolder privateKeyPasswordHolder;
    private ICertificateLoader loader;
    private IDigitalIdentity digitalIdentity;


    /**
     * This constructor is used to preserve the visibility state ONLY for derived classes.
     */
    protected Certificate()
    {
        super();
    }

    /**
     * This constructor is used to inject a predefined IDigitalIdentity.
     * @param anIdentity a predefined IDigitalIdentity implementation.
     */
    public Certificate(IDigitalIdentity anIdentity)
    {
        digitalIdentity = anIdentity;
    }

    /**
     * Use this constructor to create Certificate object representing a location pointing to a CAPI, digital identity.
     *
     * @param anURI
     *            String used to locate the certificate. For Windows OS, it is a <code>Certificate URN</code> pointing to
     *            CertStore: the format to use in this case is <code>mscapi://[MY, ROOT etc...]/serial-number</code> e.g.
     *            <code>mscapi://MY/0099b59511</code>.
     * @exception URISyntaxException
     *                if the specified string does not parse as a URI reference
     */
    public Certificate(String anURI) throws URISyntaxException
    {
        super();
        location = parseURI(anURI);
    }

    /**
     * Use this constructor to create Certificate object representing a location pointing to a CAPI, digital identity.
     *
     * @param anURI
     *            a URI pointing to the certificate location
     * @exception URISyntaxException
     *                if the specified string does not parse as a URI reference
     */
    public Certificate(URI anURI) throws URISyntaxException
    {
        super();
        location = anURI;
    }

    /**
     *
     *
     * @param anURI
     *            String representing the certificate location
     * @param aFileStorePassword
     *            String representing the password of the FileStore (EPF)
     * @throws URISyntaxException
     *             if the specified string does not parse as a URI reference
     */
    public Certificate(String anURI, String aFileStorePassword) throws URISyntaxException
    {
        this(anURI);
        // A blank or null password leaves the holder null rather than wrapping an empty string.
        if (!StringUtils.isBlank(aFileStorePassword))
        {
            fileStorePasswordHolder = new PasswordHolder(aFileStorePassword);
        }
    }

    /**
     *
     *
     * @param anURI
     *            String representing the certificate location
     * @param aFileStorePasswordHolder
     *            PasswordHolder representing the password of the FileStore (EPF)
     * @throws URISyntaxException
     *             if the specified string does not parse as a URI reference
     */
    public Certificate(String anURI, PasswordHolder aFileStorePasswordHolder) throws URISyntaxException
    {
        this(anURI);
        fileStorePasswordHolder = aFileStorePasswordHolder;
    }

    /**
     *
     *
     * @param anURI
     *            a URI pointing to the certificate location
     * @param aFileStorePasswordHolder
     *            PasswordHolder representing the password of the FileStore (EPF)
     * @throws URISyntaxException
     *             if the specified string does not parse as a URI reference
     */
    public Certificate(URI anURI, PasswordHolder aFileStorePasswordHolder) throws URISyntaxException
    {
        this(anURI);
        fileStorePasswordHolder = aFileStorePasswordHolder;
    }

    /**
     *
     *
     * @param anURI
     *            a URI pointing to the certificate location
     * @param aFileStorePasswordHolder
     *            PasswordHolder representing the password of the FileStore (EPF)
     * @param anAlias
     *            String representing the Alias (P12)
     * @param aPrivateKeyPasswordHolder
     *            PasswordHolder representing the password of the private key (P12)
     * @throws URISyntaxException
     *             if the specified string does not parse as a URI reference
     */
    public Certificate(URI anURI, PasswordHolder aFileStorePasswordHolder, String anAlias,
                       PasswordHolder aPrivateKeyPasswordHolder) throws URISyntaxException
    {
        this(anURI);
        fileStorePasswordHolder = aFileStorePasswordHolder;
        alias = anAlias;
        privateKeyPasswordHolder = aPrivateKeyPasswordHolder;
    }

    /**
     *
     *
     * @param anURI
     *            a URI pointing to the certificate location
     * @param aFileStorePasswordHolder
     *            PasswordHolder representing the password of the FileStore (EPF)
     * @param anAlias
     *            String representing the Alias (P12)
     * @param aPrivateKeyPasswordHolder
     *            PasswordHolder representing the password of the private key (P12)
     * @throws URISyntaxException
     *             if the specified string does not parse as a URI reference
     */
    public Certificate(String anURI, PasswordHolder aFileStorePasswordHolder, String anAlias,
                       PasswordHolder aPrivateKeyPasswordHolder) throws URISyntaxException
    {
        this(anURI);
        fileStorePasswordHolder = aFileStorePasswordHolder;
        alias = anAlias;
        privateKeyPasswordHolder = aPrivateKeyPasswordHolder;
    }

    /**
     * Returns the URI object locating the certificate.
     * @return the URI object locating the certificate.
     */
    public URI getLocation()
    {
        return location;
    }

    public PasswordHolder getFileStorePasswordHolder()
    {
        return fileStorePasswordHolder;
    }

    public void setFileStorePasswordHolder(PasswordHolder aFileStorePasswordHolder)
    {
        fileStorePasswordHolder = aFileStorePasswordHolder;
    }

    public String getAlias()
    {
        return alias;
    }

    public PasswordHolder getPrivateKeyPasswordHolder()
    {
        return privateKeyPasswordHolder;
    }

    /**
     * @return the related loader implementation.
     */
    private ICertificateLoader getLoader()
    {
        // Lazily created and then kept. A store type that createLoader rejects throws
        // UnsupportedOperationException here on first use.
        if (loader == null)
        {
            loader = createLoader();
        }
        return loader;
    }

    /**
     * Frees up the IDigitalIdentity associated to this certificate.
     */
    public void wipe()
    {
        // Wiping the password holders makes this instance unusable for a later load. The loader
        // object itself is kept and only its identity is released.
        if (fileStorePasswordHolder != null)
        {
            fileStorePasswordHolder.wipe();
        }
        if (privateKeyPasswordHolder != null)
        {
            privateKeyPasswordHolder.wipe();
        }
        if (loader != null)
        {
            loader.releaseDigitalIdentity();
        }
        if (digitalIdentity != null)
        {
            digitalIdentity = null;
        }
    }

    /**
     * Retrieves the digital identity incarnated by this certificate.
     * @return the digital identity incarnated by this certificate.
     * @throws APIInitializationException thrown one or more initializations did not go through as expected.
     * @throws ApiException this exception contains a code indicating the reason of the failure while retrieving the IDigitalIdentity.
     */
    public IDigitalIdentity getDigitalIdentity() throws APIInitializationException, ApiException
    {
        // The identity is fetched and checked once, then cached. Each rejection clears the cache
        // so that a later call tries the loader again instead of returning a rejected identity.
        if (digitalIdentity == null)
        {
            digitalIdentity = getLoader().getDigitalIdentity(this);

            // Order of the checks matters: a missing certificate is reported before license,
            // revocation and expiry. The first failing check decides the error code.
            X509Certificate signingCertificate = digitalIdentity.getSigningCertificate();

            // Verifies if the certificate is valid
            if (signingCertificate == null)
            {
                // Like the other failures, this branch clears the loaded identity, so the next
                // call loads and checks it again.
                digitalIdentity = null;
                throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "No signing certificate found");
            }
            else if (!LicenseManager.INSTANCE.isAnAuthorizedCertificate(signingCertificate))
            {
                LOGGER.warn("Unauthorized certificate");
                digitalIdentity = null;

                throw new ApiException(ApiError.UNAUTHORIZED_CERTIFICATE);
            }
            else if (digitalIdentity.isRevoked())
            {
                LOGGER.warn("Revoked certificate");
                digitalIdentity = null;

                throw new ApiException(ApiError.REVOKED_CERTIFICATE);
            }
            else if (digitalIdentity.isExpired())
            {
                LOGGER.warn("Expired certificate");
                digitalIdentity = null;

                throw new ApiException(ApiError.EXPIRED_CERTIFICATE);
            }

            // The listener is notified only after every check passed, and only on the call that
            // actually loaded the identity.
            successfulAccess(this);
        }
        return digitalIdentity;
    }

    public static void setSuccessfulAccessListener(CertificateSuccessfulAccessListener aListener)
    {
        // Null is rejected, so once a listener is set it can be replaced but never cleared.
        if (aListener == null)
        {
            throw new IllegalArgumentException();
        }
        listener = aListener;
    }

    private static void successfulAccess(Certificate aCertificate)
    {
        if (listener != null)
        {
            listener.certificateSuccessfullyAccessed(aCertificate);
        }
    }

    public static interface CertificateSuccessfulAccessListener
    {
        /**
         * Indicates that the certificate have been successfully accessed from its store.
         * 
         * @param aCertificate
         *            the last accessed certificate
         */
        public void certificateSuccessfullyAccessed(Certificate aCertificate);
    }

    public String getURIPath()
    {
        String path = location.getPath();

        if (path.startsWith("/"))
        {
            path = path.substring(1, path.length());
        }

        return path;
    }

    protected ICertificateLoader createLoader() throws UnsupportedOperationException
    {
        ICertificateLoader result;
        // APPLE and MSCAPI share the CAPI loader. SSA and UNKNOWN fall to the default and throw.
        switch (getIdentityStoreType())
        {
        case APPLE:
        case MSCAPI:
            result = new EntrustCapiLoader();
            break;

        case EPF:
            result = new EpfFileStoreLoader();
            break;

        case P12:
            result = new Pkcs12FileStoreLoader();
            break;

        default:
            throw new UnsupportedOperationException("Unsupported certificate: " + location);
        }
        return result;
    }

    public IdentityStoreType getIdentityStoreType()
    {
        if (location == null)
            return IdentityStoreType.UNKNOWN;

        return getIdentityStoreType(location.getScheme(), location.getPath());
    }

    public static IdentityStoreType getIdentityStoreType(String uri) throws URISyntaxException
    {
        URI certificateUri = new URI(uri);
        String protocol = certificateUri.getScheme();
        String path = certificateUri.getPath();
        return getIdentityStoreType(protocol, path);
    }

    /**
     * Scheme matching ignores case. A "file" URI is typed only by its extension, so a file without
     * ".epf" or ".p12" is UNKNOWN. APPLE is never produced here.
     */
    private static IdentityStoreType getIdentityStoreType(String protocol, String path)
    {
        IdentityStoreType identityStoreType = IdentityStoreType.UNKNOWN;

        if (StringUtils.equalsIgnoreCase(protocol, IdentityStoreType.MSCAPI.name()))
        {
            identityStoreType = IdentityStoreType.MSCAPI;
        }
        else if (StringUtils.equalsIgnoreCase(protocol, "file"))
        {
            if (StringUtils.endsWithIgnoreCase(path, ".epf"))
            {
                identityStoreType = IdentityStoreType.EPF;
            }
            else if (StringUtils.endsWithIgnoreCase(path, ".p12"))
            {
                identityStoreType = IdentityStoreType.P12;
            }
        }
        else if (StringUtils.equalsIgnoreCase(protocol, IdentityStoreType.SSA.name()))
        {
            identityStoreType = IdentityStoreType.SSA;
        }
        return identityStoreType;
    }

    protected URI parseURI(String anURI) throws URISyntaxException
    {

        String normalized = anURI.replace("\\", "/");
        normalized = normalized.replace(" ", "%20");
        return new URI(normalized);
    }

    public boolean isZenritiaCertificate()
    {
        try
        {
            // A cached identity is preferred, which avoids reopening the store.
            if ((digitalIdentity != null) && (digitalIdentity.getSigningCertificate() != null))
            {
                return getLoader().isZenritiaCertificate(digitalIdentity.getSigningCertificate());
            }

            if (getIdentityStoreType() == IdentityStoreType.MSCAPI)
            {
                // Reads the certificate straight from the CAPI store without loading the full
                // identity. A missing context answers false.
                CapiIdentityStore store = (CapiIdentityStore) IdentityStoreFactory.getIdentityStore(IdentityStoreType.MSCAPI);
                CertContext context = store.getCertContext(this);
                if (context != null)
                {
                    byte[] certBytes = context.getCertBytes();
                    iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(certBytes);
                    return getLoader().isZenritiaCertificate(cert);
                }

                return false;
            }
            else if (getIdentityStoreType() == IdentityStoreType.EPF)
            {
                return true;
            }
            else if (getIdentityStoreType() == IdentityStoreType.SSA)
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            LOGGER.warn("An error occurred while trying to determine certificate provenance", e);
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Certificate other = (Certificate) obj;
        if (location == null)
        {
            if (other.location != null)
                return false;
        }
        else if (!location.equals(other.location))
            return false;
        return true;
    }
}
