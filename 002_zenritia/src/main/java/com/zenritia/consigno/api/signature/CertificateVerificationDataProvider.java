/*
 * Decides whether an X.509 signing certificate is valid, trusted and unrevoked at a given date,
 * and fetches the OCSP responses, CRLs and time-stamp authority certificates behind that decision.
 * One shared instance keeps three mutable trust sources: trusted CA certificates, key stores and
 * trust anchors. A static cache holds revocation data and TSA certificates across all calls. The
 * getCertificateStatus overloads first check the validity period, then trust: PKIX path validation
 * when anchors are passed, otherwise a chain walk up to a known authority. Revocation data is
 * fetched only for a trusted, time-valid certificate, and then the check recurses up the issuer
 * chain. The public revocation methods give callers the same cache-first or online-only data
 * without building a status.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.zenritia.com.lowagie.text.pdf.OcspClientBouncyCastle;
import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.ValidationContext.CertificateTrustPolicy;
import com.zenritia.consigno.api.ValidationContext.CertificateValidityPolicy;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.CertificateStatus.Trust;
import com.zenritia.consigno.api.signature.CertificateStatus.Validity;
import com.zenritia.consigno.api.utils.BouncyCastleUtils;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for certificate status, trust and revocation lookups; obtain it through getInstance
 * so that registered trust sources are shared.
 */
public class CertificateVerificationDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(CertificateVerificationDataProvider.class.getName());

    /**
     * Lower-cased operating system name, read once at class load, so a Windows name matches the
     * substring check below regardless of case.
     */
    public static final String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Gates trustMSCAPI, the only place the platform root store is opened.
     */
    public static final boolean IS_OS_WIN = OS.indexOf("win") >= 0;

    /**
     * Created lazily by getInstance; the constructor is protected, so outside the package only
     * subclasses can make further instances.
     */
    private static CertificateVerificationDataProvider instance = null;
    private Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
    /**
     * Certificates trusted directly as authorities; the single-certificate authority check looks
     * here after the license check and before the key stores.
     */
    private Set<X509Certificate> trustedCertificateAuthorities = new HashSet<X509Certificate>();
    /**
     * Key stores searched by alias for a trusted authority; while this list is empty, the first
     * authority lookup tries to add the Windows root store.
     */
    private List<KeyStore> trustedKeyStores = new ArrayList<KeyStore>();
    /**
     * Static, so OCSP, CRL and TSA certificate entries are shared by every instance and survive
     * clearing the trust sources.
     */
    private static RevocationInfoCache cache = new RevocationInfoCache();

    /**
     * CACHE_FIRST returns a cached entry when it is still valid for the date, before going online;
     * ONLINE_ONLY skips the cache and always fetches.
     */
    public enum RevocationInfoUsage {CACHE_FIRST, ONLINE_ONLY}

    protected CertificateVerificationDataProvider() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so trust
     * sources added through one caller are seen by all.
     */
    public static CertificateVerificationDataProvider getInstance() {
        if (instance == null) {
            instance = new CertificateVerificationDataProvider();
        }
        return instance;
    }

    /**
     * Adds the Windows trusted root store, read through the SunMSCAPI provider, as a key store; on
     * other systems it does nothing. Failures are only logged, so the trust check carries on with
     * whatever stores exist.
     */
    private void trustMSCAPI() {
        if (IS_OS_WIN) {
            try {
                KeyStore ks = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
                // A platform store has no file or password, so it is loaded with nulls.
                ks.load(null, null);

                this.addTrustedKeyStore(ks);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Appends to a list, so the same store can be added twice; this returns true for any non-null
     * store.
     */
    public boolean addTrustedKeyStore(KeyStore aKeyStore) throws Exception {
        if (aKeyStore == null) {
            return false;
        }

        return trustedKeyStores.add(aKeyStore);
    }

    /**
     * Removes the first equal store; returns false when the store is null or absent.
     */
    public boolean removeTrustedKeyStore(KeyStore aKeyStore) throws Exception {
        if (aKeyStore == null) {
            return false;
        }

        return trustedKeyStores.remove(aKeyStore);
    }

    /**
     * Replaces the list with an empty one; the next authority lookup will then try to load the
     * Windows root store again.
     */
    public void clearTrustedKeyStore() throws Exception {
        trustedKeyStores = new ArrayList<KeyStore>();
    }

    /**
     * Returns false for null, or for a certificate already present, since the set rejects equal
     * duplicates.
     */
    public boolean addTrustedCertificateAuthority(X509Certificate aCertificate) {
        if (aCertificate == null) {
            return false;
        }

        return trustedCertificateAuthorities.add(aCertificate);
    }

    /**
     * A null or empty collection returns false without touching the set; otherwise the result is
     * true if at least one certificate was new.
     */
    public boolean addTrustedCertificateAuthorities(Collection<X509Certificate> aCertificatesCollection) {
        if (aCertificatesCollection == null || aCertificatesCollection.isEmpty()) {
            return false;
        }
        return trustedCertificateAuthorities.addAll(aCertificatesCollection);
    }

    public boolean removeTrustedCertificateAuthority(X509Certificate aCertificate) {
        if (aCertificate == null) {
            return false;
        }

        return trustedCertificateAuthorities.remove(aCertificate);
    }

    public boolean removeTrustedCertificateAuthorities(Collection<X509Certificate> aCertificatesCollection) {
        if (aCertificatesCollection == null || aCertificatesCollection.isEmpty()) {
            return false;
        }
        return trustedCertificateAuthorities.removeAll(aCertificatesCollection);
    }

    /**
     * Replaces the set with a fresh empty one instead of clearing it in place.
     */
    public void clearTrustedCertificateAuthority() {
        trustedCertificateAuthorities = new HashSet<X509Certificate>();
    }

    /**
     * Same rules as the CA methods: null gives false, and an equal anchor already present gives
     * false.
     */
    public boolean addTrustAnchor(TrustAnchor aTrustAnchor) {
        if (aTrustAnchor == null) {
            return false;
        }

        return trustAnchors.add(aTrustAnchor);
    }

    public boolean addTrustAnchors(Collection<TrustAnchor> aTrustAnchorsCollection) {
        if (aTrustAnchorsCollection == null || aTrustAnchorsCollection.isEmpty()) {
            return false;
        }
        return trustAnchors.addAll(aTrustAnchorsCollection);
    }

    public boolean removeTrustAnchor(TrustAnchor aTrustAnchor) {
        if (aTrustAnchor == null) {
            return false;
        }

        return trustAnchors.remove(aTrustAnchor);
    }

    public boolean removeTrustAnchors(Collection<TrustAnchor> aTrustAnchorsCollection) {
        if (aTrustAnchorsCollection == null || aTrustAnchorsCollection.isEmpty()) {
            return false;
        }
        return trustAnchors.removeAll(aTrustAnchorsCollection);
    }

    public void clearTrustAnchors() {
        trustAnchors = new HashSet<TrustAnchor>();
    }

    /**
     * Looks for revocation data on the signing certificate in a fixed order and returns the first
     * result that is relevant and valid, or null. The order is embedded data (only when no
     * validation date is given), then OCSP, then CRLs. Each relevant but invalid result, and each
     * unreachable OCSP or CRL address, is recorded on aCertificateStatus so the caller can report
     * why nothing was found.
     */
    private RevocationInfo getRevocationInfo(SignatureInfo aSignatureInfo, CertificateStatus aCertificateStatus, Date aValidationDate, boolean useDssOnly) {
        // The first operand already implies the second, so any self-signed certificate returns
        // null here.
        if ((CertificateUtils.isRootCertificate(aSignatureInfo.getSigningCertificate()) && CertificateUtils.isSelfSigned(aSignatureInfo.getSigningCertificate())) || CertificateUtils.isSelfSigned(aSignatureInfo.getSigningCertificate())) {
            return null; // we don't try to get any revocation info for a self signed certificate
        }

        // A root that is not self-signed is checked only when it publishes CRL distribution
        // points; without them there is nothing to query.
        if (CertificateUtils.isRootCertificate(aSignatureInfo.getSigningCertificate())) {
            List<CRLUrl> urls = CertificateUtils.getCRLDistributionPoints(aSignatureInfo.getSigningCertificate());
            if (urls == null || urls.isEmpty()) {
                return null;
            }
        }

        RevocationInfoUsage revocationInfoUsage = RevocationInfoUsage.CACHE_FIRST;
        Date validationDate = null;

        // A null date means validation at signing time: the signature date is used, data embedded
        // in the signature is tried first, and cached online data is also acceptable.
        if (aValidationDate == null) {
            validationDate = aSignatureInfo.getSignatureDate();
            Set<RevocationInfo> embeddedRevocationInfo = aSignatureInfo.getEmbeddedRevocationInfo();
            if (embeddedRevocationInfo != null && !embeddedRevocationInfo.isEmpty()) {
                List<RevocationInfo> revInfosOrderedByPriority = new ArrayList<RevocationInfo>(embeddedRevocationInfo);
                // Sorted by RevocationInfo's natural ordering, so the highest-priority embedded
                // entry that is relevant and valid wins.
                Collections.sort(revInfosOrderedByPriority);
                for (RevocationInfo info : revInfosOrderedByPriority) {
                    if (info.isRelevant(aSignatureInfo.getSigningCertificate())) {
                        if (info.isValid(aSignatureInfo.getSigningCertificate(), aSignatureInfo.getSignatureDate())) {
                            return info;
                        }

                        // Relevant but not valid at the signature date, so it is kept as a failed
                        // attempt and the next entry is tried.
                        aCertificateStatus.addFailedAttempt(info);
                    }
                }
            }
        } else {
            // An explicit date means a fresh check: embedded data is skipped and cache entries are
            // not used.
            validationDate = aValidationDate;
            revocationInfoUsage = RevocationInfoUsage.ONLINE_ONLY;
        }

        // DSS-only mode stops after the embedded data, so no network request is made.
        if (useDssOnly) {
            return null;
        }

        // OCSP is tried only when the certificate names a responder; a null result counts as a
        // failed connection to that address.
        String ocspUrl = CertificateUtils.getOCSPServerUrl(aSignatureInfo.getSigningCertificate());
        if (StringUtils.isNotBlank(ocspUrl)) {
            OCSPRevocationInfo info = getOCSPRevocationInfo(aSignatureInfo, validationDate, revocationInfoUsage);
            if (info != null) {
                if (info.isRelevant(aSignatureInfo.getSigningCertificate())) {
                    if (info.isValid(aSignatureInfo.getSigningCertificate(), validationDate)) {
                        return info;
                    }

                    aCertificateStatus.addFailedAttempt(info);
                }
            } else {
                aCertificateStatus.addFailedConnectionAttempt(ocspUrl);
            }
        }

        // Cache or distribution-point lookup for the certificate; that lookup already requires
        // validity, so a non-null result is returned without the relevance check used below.
        CRLRevocationInfo crlRevocationInfo = getCRLRevocationInfo(aSignatureInfo.getSigningCertificate(), aSignatureInfo.getCertificateChain(), validationDate, revocationInfoUsage);
        if (crlRevocationInfo != null) {
            return crlRevocationInfo;
        }

        // Walks the distribution points again one by one, so that relevant but invalid CRLs and
        // unreachable addresses get recorded on the status.
        List<CRLUrl> crlDistributionPoints = CertificateUtils.getCRLDistributionPoints(aSignatureInfo.getSigningCertificate());
        for (CRLUrl crlUrl : crlDistributionPoints) {
            CRLRevocationInfo info = getCRLRevocationInfo(crlUrl, aSignatureInfo.getSigningCertificate(), aSignatureInfo.getCertificateChain(), validationDate, revocationInfoUsage);
            if (info != null) {

                if (info.isRelevant(aSignatureInfo.getSigningCertificate())) {
                    if (info.isValid(aSignatureInfo.getSigningCertificate(), validationDate)) {
                        return info;
                    }

                    aCertificateStatus.addFailedAttempt(info);
                }
            } else {
                aCertificateStatus.addFailedConnectionAttempt(crlUrl.getUrl());
            }
        }

        return null;
    }

    /**
     * Cache-first OCSP lookup keyed by the signing certificate. A fresh response is stored and
     * returned without a validity check here, because getRevocationInfo checks relevance and
     * validity itself.
     */
    private OCSPRevocationInfo getOCSPRevocationInfo(SignatureInfo aSignatureInfo, Date aValidationDate, RevocationInfoUsage aRevocationInfoUsage) {
        if (aRevocationInfoUsage == RevocationInfoUsage.CACHE_FIRST) {
            OCSPRevocationInfo ocspRevocationInfo = cache.getOCSPRevocationInfo(aSignatureInfo.getSigningCertificate());
            if (ocspRevocationInfo != null && ocspRevocationInfo.isValid(aSignatureInfo.getSigningCertificate(), aValidationDate)) {
                return ocspRevocationInfo;
            }
        }

        // Uses the issuer certificate carried in the SignatureInfo rather than searching the
        // chain.
        BasicOCSPResp ocspResponse = this.getOCSPResponse(aSignatureInfo.getSigningCertificate(), aSignatureInfo.getIssuerCertificate());
        if (ocspResponse != null) {
            try {
                OCSPRevocationInfo info = new OCSPRevocationInfo(ocspResponse, aSignatureInfo, RevocationInfo.Source.ONLINE);
                // Stored even if it later proves invalid; a cache hit is returned only when it is
                // valid for the date.
                cache.store(aSignatureInfo.getSigningCertificate(), info);
                return info;
            } catch (Exception e) {
                logger.warn("An error occurred while building OCSPRevocationInfo: signature invalid?!", e);
            }
        }

        return null;
    }

    /**
     * Returns null when no client could be built (no responder address, or construction failed) or
     * when the request throws; errors are logged, not thrown.
     */
    public BasicOCSPResp getOCSPResponse(X509Certificate aCertificate, X509Certificate anIssuerCertificate) {
        OcspClientBouncyCastle oc = this.getOcspClientBouncyCastle(aCertificate, anIssuerCertificate);
        if (oc != null) {
            try {
                return oc.getResponse();
            } catch (Exception e) {
                logger.warn("An error occurred while trying to get the OCSP response", e);
            }
        }

        return null;
    }

    /**
     * Builds an OCSP client for the responder named in aCertificate; returns null when the
     * certificate names none or the client cannot be built.
     */
    private OcspClientBouncyCastle getOcspClientBouncyCastle(X509Certificate aCertificate, X509Certificate anIssuerCertificate) {
        String ocspUrl = CertificateUtils.getOCSPServerUrl(aCertificate);
        if (StringUtils.isNotBlank(ocspUrl)) {

            try {
                String issuerName = anIssuerCertificate.getSubjectDN().getName();
                // Only for issuers whose subject name contains this authority name is the license
                // key appended to the responder address.
                if (issuerName.contains("Zenritia Certificate Authority")) {
                	String[] urlPath = ocspUrl.split("/");
                	String lastPath = urlPath[urlPath.length-1];
                	// When the last path segment is eight hex digits, for example
                	// ".../ocsp/1a2b3c4d", the key becomes a new segment: ".../ocsp/1a2b3c4d/KEY".
                	// The pattern also allows a leading minus.
                	if (issuerName.contains("Zenritia") && lastPath.length()==8 && lastPath.matches("-?[0-9a-fA-F]+")) {
                    	ocspUrl = ocspUrl + "/" + LicenseManager.INSTANCE.getLicenseKey();
                	} else {
                    	// Otherwise the key is added behind a fixed segment prefix, so ".../ocsp"
                    	// becomes ".../ocsp/00000000KEY".
                    	ocspUrl = ocspUrl + "/00000000" + LicenseManager.INSTANCE.getLicenseKey();
                	}
                }
            } catch (Exception e) {
                // Any failure here, such as a null issuer certificate or an unreadable license,
                // leaves the address unchanged, because ocspUrl is reassigned only at the end of
                // each branch.
                logger.warn("An error occurred while manipulating OCSP url", e);
            }

            try {
                OcspClientBouncyCastle oc = new OcspClientBouncyCastle(aCertificate, anIssuerCertificate, ocspUrl);
                return oc;
            } catch (Exception e) {
                logger.error("An error occurred while requesting the OCSP response", e);
            }
        }

        return null;
    }

    /**
     * Reads one CRL distribution point. In CACHE_FIRST mode, a cached CRL for the URL is returned
     * if it is valid for aCertificate at aDate. Otherwise the CRL is downloaded and wrapped with
     * the issuer chain, and null is returned if the download or wrapping fails.
     */
    private CRLRevocationInfo getCRLRevocationInfo(CRLUrl aCRLUrl, X509Certificate aCertificate, List<X509Certificate> anIssuerCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) {
        if (aRevocationInfoUsage == RevocationInfoUsage.CACHE_FIRST) {
            CRLRevocationInfo crlRevocationInfo = cache.getCRLRevocationInfo(aCRLUrl);
            if (crlRevocationInfo != null && crlRevocationInfo.isValid(aCertificate, aDate)) {
                return crlRevocationInfo;
            }
        }

        X509CRL crl = CRLFetcher.getCRL(aCRLUrl);
        if (crl != null) {
            try {
                CRLRevocationInfo info = new CRLRevocationInfo(crl, anIssuerCertificateChain, RevocationInfo.Source.ONLINE);
                // Records the address, so the result shows where the CRL came from.
                info.setDistributionPoint(aCRLUrl.getUrl());
                // The new entry is stored under the certificate, which is the key the
                // per-certificate lookup reads in CACHE_FIRST mode.
                cache.store(aCertificate, info);
                return info;
            } catch (Exception e) {
                logger.warn("An error occurred while building CRLRevocationInfo: signature invalid?!", e);
            }
        }

        return null;
    }

    /**
     * Validates at the signature date with default policies and no trust anchors, so trust comes
     * from the registered authorities.
     */
    public CertificateStatus getCertificateStatus(X509Certificate aCertificate, SignatureInfo aSignatureInfo) {
        return getCertificateStatus(aCertificate, aSignatureInfo, null);
    }

    /**
     * Default trust and validity policies; the signature date serves as the validation date.
     */
    public CertificateStatus getCertificateStatus(X509Certificate aCertificate, SignatureInfo aSignatureInfo, Set<TrustAnchor> aTrustAnchorsSet) {
        return getCertificateStatus(aCertificate, aSignatureInfo, aTrustAnchorsSet, CertificateTrustPolicy.DEFAULT, CertificateValidityPolicy.DEFAULT, null);
    }

    /**
     * Online revocation lookups are allowed (not DSS-only).
     */
    public CertificateStatus getCertificateStatus(X509Certificate aCertificate, SignatureInfo aSignatureInfo, Set<TrustAnchor> aTrustAnchorsSet, CertificateTrustPolicy aCertificateTrustPolicy, CertificateValidityPolicy aCertificateValidityPolicy, Date aValidationDate) {
        return getCertificateStatus(aCertificate, aSignatureInfo, aTrustAnchorsSet, aCertificateTrustPolicy, aCertificateValidityPolicy, aValidationDate, false);
    }

    /**
     * Builds the full status of aCertificate: validity period, trust, revocation data when the
     * certificate is trusted and time-valid, and a recursive status for each issuer in
     * aSignatureInfo. aSignatureInfo must be non-null, and its signature date is the validation
     * date unless aValidationDate is given.
     */
    public CertificateStatus getCertificateStatus(X509Certificate aCertificate, SignatureInfo aSignatureInfo, Set<TrustAnchor> aTrustAnchorsSet, CertificateTrustPolicy aCertificateTrustPolicy, CertificateValidityPolicy aCertificateValidityPolicy, Date aValidationDate, boolean useDssOnly) {
        Date validationDate = (aValidationDate != null) ? aValidationDate : aSignatureInfo.getSignatureDate();

        CertificateStatus status = new CertificateStatus(aCertificate);
        status.setValidationDate(validationDate);

        // The test-only flag comes from the certificate's own signer info as CertificateStatus
        // reads it.
        if (status.getSignerInfo() != null && status.getSignerInfo().isIntendedForTestsOnly()) {
            status.setIntendedForTestsOnly(true);
        }

        // NO_VALIDITY_CHECK marks the certificate valid without consulting its dates.
        if (aCertificateValidityPolicy != null && aCertificateValidityPolicy == CertificateValidityPolicy.NO_VALIDITY_CHECK) {
            status.setValidity(CertificateStatus.Validity.VALID);
        } else {
            try {
                // checkValidity throws on either side of the validity period; a certificate whose
                // end date lies before the validation date yields EXPIRED.
                aCertificate.checkValidity(validationDate);
                status.setValidity(CertificateStatus.Validity.VALID);
            } catch (CertificateExpiredException e) {
                status.setValidity(CertificateStatus.Validity.EXPIRED);
            } catch (CertificateNotYetValidException e) {
                status.setValidity(CertificateStatus.Validity.NOT_YET_VALID);
            }
        }

        Trust trust = Trust.UNKNOWN;
        // Trust is set to VALID and no revocation lookup is made, since that happens only in the
        // branches below.
        if (aCertificateTrustPolicy != null && aCertificateTrustPolicy == CertificateTrustPolicy.TRUST_ALL_CERTIFICATE_AUTHORITIES) {
            trust = Trust.VALID;
            status.setTrust(trust);
        } else {
            if (aTrustAnchorsSet != null && !aTrustAnchorsSet.isEmpty()) {
                try {
                    // The same date that the validity check used, chosen explicitly here.
                    if (aValidationDate != null) {
                        trust = isTrustedCertificate(aCertificate, aSignatureInfo.getCertificateChain(), aTrustAnchorsSet, aValidationDate);
                    }
                    else {
                    	trust = isTrustedCertificate(aCertificate, aSignatureInfo.getCertificateChain(), aTrustAnchorsSet, aSignatureInfo.getSignatureDate());
                    }

                    status.setTrust(trust);

                    // Revocation data is fetched only for a trusted, time-valid certificate.
                    // aValidationDate is passed through raw, so a null still selects the
                    // embedded-first path.
                    if (status.getTrust() == Trust.VALID && (status.getValidity() == CertificateStatus.Validity.VALID || status.getValidity() == CertificateStatus.Validity.EVALUATION_PURPOSE)) {
                        status.setRevocationInfo(getRevocationInfo(aSignatureInfo, status, aValidationDate, useDssOnly));
                    }
                } catch (Exception e) {
                    // Path-building errors land here. The status keeps whatever trust was already
                    // set, but the local UNKNOWN is what the issuer statuses inherit below.
                    logger.warn("An error occurred while trying to vertify the certificate trust", e);
                    trust = Trust.UNKNOWN;
                }
            } else {
                // Without anchors, trust comes from walking the signature's chain up to an
                // authority known to the license, the CA set or a key store.
                trust = isTrustedCertificate(aSignatureInfo);
                status.setTrust(trust);

                if (status.getTrust() == Trust.VALID && (status.getValidity() == CertificateStatus.Validity.VALID || status.getValidity() == CertificateStatus.Validity.EVALUATION_PURPOSE)) {
                    status.setRevocationInfo(getRevocationInfo(aSignatureInfo, status, aValidationDate, useDssOnly));
                }
            }
        }

        // This condition reduces to the certificate not being self-signed; a self-signed
        // certificate gets no issuer status.
        if (!status.isSelfSigned() && (!status.isRoot() || !status.isSelfSigned())) {
            if (aSignatureInfo.getIssuerCertificate() != null) {
                // The issuer status reuses this certificate's trust result rather than checking
                // trust again for the issuer.
                status.setIssuerStatus(getIssuerCertificateStatus(aSignatureInfo.getIssuerCertificate(), aSignatureInfo.getIssuerSignatureInfo(), trust, aValidationDate));
            }
        }

        return status;
    }

    /**
     * Builds a SignatureInfo from a CMS signer, including the chain completed against the given
     * anchors, then evaluates it like any other signature.
     */
    public CertificateStatus getCertificateStatus(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation, Set<TrustAnchor> aTrustAnchorsCollection, CertificateTrustPolicy aCertificateTrustPolicy, CertificateValidityPolicy aCertificateValidityPolicy, Date aValidationDate) throws Exception {
        X509Certificate signingCertificate = BouncyCastleUtils.getX509Certificate(aCMSSignedData, aSignerInformation);
        List<X509Certificate> signingCertificateChain = BouncyCastleUtils.getX509CertificateChain(aCMSSignedData, aSignerInformation, aTrustAnchorsCollection);
        List<X509CRL> crls = BouncyCastleUtils.getX509CRLs(aCMSSignedData, aSignerInformation);
        Date signatureDate = BouncyCastleUtils.getSignatureDate(aCMSSignedData, aSignerInformation);

        SignatureInfo signatureInfo = new SignatureInfo();
        signatureInfo.setSigningCertificate(signingCertificate);
        signatureInfo.setCertificateChain(signingCertificateChain);
        signatureInfo.setPkcs7Certificates(signingCertificateChain);
        // CRLs from the CMS are attached only when the chain holds more than one certificate.
        if (signingCertificateChain.size() > 1) {
            signatureInfo.setCrls(crls);
        }
        signatureInfo.setSignatureDate(signatureDate);
        return this.getCertificateStatus(signingCertificate, signatureInfo, aTrustAnchorsCollection, aCertificateTrustPolicy, aCertificateValidityPolicy, aValidationDate);
    }

    /**
     * Status for an issuer certificate. The trust passed in is copied, the validity period is
     * always checked with no policy, and revocation lookups may go online. It recurses through
     * getIssuerSignatureInfo until it reaches a self-signed issuer or one with no issuer of its
     * own.
     */
    private CertificateStatus getIssuerCertificateStatus(X509Certificate issuerCertificate, SignatureInfo aSignatureInfo, Trust aTrust, Date aValidationDate) {
        Date validationDate = (aValidationDate != null) ? aValidationDate : aSignatureInfo.getSignatureDate();

        CertificateStatus status = new CertificateStatus(issuerCertificate);
        status.setValidationDate(validationDate);
        status.setTrust(aTrust);

        if (status.getSignerInfo() != null && status.getSignerInfo().isIntendedForTestsOnly()) {
            status.setIntendedForTestsOnly(true);
        }

        try {
            issuerCertificate.checkValidity(validationDate);
            status.setValidity(CertificateStatus.Validity.VALID);
        } catch (CertificateExpiredException e) {
            status.setValidity(CertificateStatus.Validity.EXPIRED);
        } catch (CertificateNotYetValidException e) {
            status.setValidity(CertificateStatus.Validity.NOT_YET_VALID);
        }

        if (!status.isSelfSigned() && (!status.isRoot() || !status.isSelfSigned())) {
            if (status.getTrust() == Trust.VALID && (status.getValidity() == CertificateStatus.Validity.VALID || status.getValidity() == CertificateStatus.Validity.EVALUATION_PURPOSE)) {
                // Always passes false for DSS-only, so issuer revocation may use the network even
                // when the leaf was checked DSS-only.
                status.setRevocationInfo(getRevocationInfo(aSignatureInfo, status, aValidationDate, false));
            }

            // Reached when the issuer info names the same certificate object as its own issuer;
            // only a warning is logged before the next step.
            if (issuerCertificate == aSignatureInfo.getIssuerCertificate()) {
                logger.warn("Something's wrong! We are in a loop!");
            }

            if (aSignatureInfo.getIssuerCertificate() != null) {
                status.setIssuerStatus(getIssuerCertificateStatus(aSignatureInfo.getIssuerCertificate(), aSignatureInfo.getIssuerSignatureInfo(), aTrust, aValidationDate));
            }
        }

        return status;
    }

    /**
     * Chain-walk trust for the signing certificate of aSignatureInfo.
     */
    private Trust isTrustedCertificate(SignatureInfo aSignatureInfo) {
        return this.isTrustedCertificateAuthority(aSignatureInfo.getSigningCertificate(), aSignatureInfo.getCertificateChain());
    }

    /**
     * Climbs the chain recursively. Each step finds the parent of the current certificate, drops
     * it from a working copy so it is not revisited, and continues from it until a root or a dead
     * end. For leaf, intermediate and root, the result is the verdict for the root. A self-signed
     * non-root gives SELF_SIGNED, and a non-root without a parent gives UNKNOWN.
     */
    private Trust isTrustedCertificateAuthority(X509Certificate aCertificate, List<X509Certificate> aCertificateChain) {
        X509Certificate parent = CertificateUtils.findParent(aCertificate, aCertificateChain);
        if (parent != null) {
            if (CertificateUtils.isSelfSigned(aCertificate)) {
                if (CertificateUtils.isRootCertificate(aCertificate)) {
                    return this.isTrustedCertificateAuthority(aCertificate);
                }

                return Trust.SELF_SIGNED;
            }

            // Copied so the caller's list stays unchanged; the copy shrinks by one at each level,
            // which bounds the recursion by the chain length.
            List<X509Certificate> certificateChain = new ArrayList<X509Certificate>(aCertificateChain);
            certificateChain.remove(parent);

            return this.isTrustedCertificateAuthority(parent, certificateChain);
        } else {
            if (CertificateUtils.isRootCertificate(aCertificate)) {
                return this.isTrustedCertificateAuthority(aCertificate);
            }

            return Trust.UNKNOWN;
        }
    }

    /**
     * Checks a top certificate against the trust sources in order: license-authorized, then the CA
     * set, then the key stores. Returns NOT_TRUSTED if none match; an unavailable license check
     * just moves on to the next source.
     */
    private Trust isTrustedCertificateAuthority(X509Certificate aCertificate) {
        try {
            if (LicenseManager.INSTANCE.isAnAuthorizedCertificate(aCertificate)) {
                return Trust.VALID;
            }
        } catch (APIInitializationException e) {
            // license check unavailable; fall back to the other trust sources
        }

        if (trustedCertificateAuthorities.contains(aCertificate)) {
            return Trust.VALID;
        }

        // Loaded lazily on first need; if loading fails, the list stays empty and the load is
        // retried on the next lookup.
        if (trustedKeyStores.isEmpty()) {
            this.trustMSCAPI();
        }

        for (KeyStore ks : trustedKeyStores) {
            try {
                // A certificate counts as present in a store when the store returns a non-blank
                // alias for it; a KeyStoreException on one store is logged and the next store is
                // tried.
                String alias = ks.getCertificateAlias(aCertificate);
                if (alias != null && !alias.trim().isEmpty()) {
                    return Trust.VALID;
                }
            } catch (KeyStoreException e) {
                logger.warn("An error occurred while verifying certificate trust", e);
            }
        }

        return Trust.NOT_TRUSTED;
    }

    /**
     * Validates a PKIX path from aCertificate to one of the given anchors at aValidationDate, or
     * at the current time when the date is null, using the Bouncy Castle provider. Returns VALID
     * on success, UNKNOWN when the failure's direct cause is an expired certificate, and
     * NOT_TRUSTED for any other validation failure. Errors while building the path propagate to
     * the caller.
     */
    public Trust isTrustedCertificate(X509Certificate aCertificate, List<X509Certificate> aCertificateChain, Set<TrustAnchor> aTrustAnchorsSet, Date aValidationDate) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        List<X509Certificate> mylist = new ArrayList<X509Certificate>();
        mylist.add(aCertificate);
        // The intermediates of the chain follow, up to the first trust anchor, which stays out of the path
        anchorReached: for (X509Certificate cert : aCertificateChain) {
            for (TrustAnchor anchor : aTrustAnchorsSet) {
                if (cert.equals(anchor.getTrustedCert())) {
                    break anchorReached;
                }
            }
            // The signing certificate is already first, so it is not added again when it appears
            // in the chain. For a chain of leaf, intermediate and root with the root as anchor,
            // the path is leaf then intermediate.
            if (!cert.equals(aCertificate)) {
                mylist.add(cert);
            }
        }

        CertPath cp = cf.generateCertPath(mylist);

        PKIXParameters params = new PKIXParameters(aTrustAnchorsSet);
        // Revocation is handled by this class's own OCSP and CRL lookups, so PKIX revocation
        // checking is turned off.
        params.setRevocationEnabled(false);

        if (aValidationDate != null) {
            params.setDate(aValidationDate);
        }

        CertPathValidator cpv = CertPathValidator.getInstance("PKIX", new BouncyCastleProvider());
        PKIXCertPathValidatorResult result;
        try {
            result = (PKIXCertPathValidatorResult) cpv.validate(cp, params);
            if (result != null) {
                return Trust.VALID;
            }
        } catch (Exception e) {
            // Only the direct cause is inspected; an expiry wrapped more deeply counts as
            // NOT_TRUSTED.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof CertificateExpiredException) {
                logger.warn("Certificate expired");
                return Trust.UNKNOWN;
            }
            logger.warn(aCertificate + " failed to be validated against the truststore.", e);
        }

        return Trust.NOT_TRUSTED;
    }

    /**
     * Collects revocation data for a certificate, its chain and its TSA into a map from
     * certificate to data. The certificate gets OCSP data when available, plus a CRL for the OCSP
     * info's issuer certificate when that info says it needs one; otherwise it gets a valid CRL.
     * Every other chain member gets a valid CRL, and missing data simply leaves no entry.
     */
    public Map<X509Certificate, RevocationInfo> getRevocationInfos(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) {
        Map<X509Certificate, RevocationInfo> revocationInfos = new HashMap<X509Certificate, RevocationInfo>();

        OCSPRevocationInfo ocspRevocationInfo = this.getOCSPRevocationInfo(aCertificate, aCertificateChain, aDate, aRevocationInfoUsage);
        if (ocspRevocationInfo != null) {
            revocationInfos.put(aCertificate, ocspRevocationInfo);

            if (ocspRevocationInfo.needsRevocationInfo()) {
                X509Certificate cert = ocspRevocationInfo.getIssuerCertificate();
                CRLRevocationInfo info = this.getCRLRevocationInfo(cert, aCertificateChain, aDate, aRevocationInfoUsage);
                if (info != null) {
                    revocationInfos.put(cert, info);
                }
            }
        } else {
            CRLRevocationInfo info = this.getCRLRevocationInfo(aCertificate, aCertificateChain, aDate, aRevocationInfoUsage);
            if (info != null && info.isValid(aCertificate, aDate)) {
                revocationInfos.put(aCertificate, info);
            }
        }

        // Identity comparison, so an equal but separate copy of aCertificate in the array is
        // looked up again.
        for (X509Certificate cert : aCertificateChain) {
            if (cert != aCertificate) {
                CRLRevocationInfo info = this.getCRLRevocationInfo(cert, aCertificateChain, aDate, aRevocationInfoUsage);
                if (info != null && info.isValid(cert, aDate)) {
                    revocationInfos.put(cert, info);
                }
            }
        }

        // A TSA address read from the certificate brings in revocation data for the TSA's own
        // certificate as well.
        String tsaUrl = CertificateUtils.getTimeStampAuthorityURL(aCertificate);
        if (StringUtils.isNotBlank(tsaUrl)) {
            // The cached TSA certificate may be null, in which case the cache-first block adds
            // nothing.
            X509Certificate tsCertificate = cache.getTimeStampCertificate(tsaUrl);

            if (aRevocationInfoUsage == RevocationInfoUsage.CACHE_FIRST) {
                OCSPRevocationInfo ocspTSInfo = cache.getOCSPRevocationInfo(tsCertificate);
                if (tsCertificate != null && ocspTSInfo != null && ocspTSInfo.isValid(tsCertificate, aDate)) {
                    revocationInfos.put(tsCertificate, ocspTSInfo);
                    if (ocspTSInfo.needsRevocationInfo()) {
                        X509Certificate cert = ocspTSInfo.getIssuerCertificate();
                        CRLRevocationInfo info = cache.getCRLRevocationInfo(tsaUrl);
                        if (info != null) {
                            revocationInfos.put(cert, info);
                        }
                    }
                } else { // try crl
                    CRLRevocationInfo info = cache.getCRLRevocationInfo(tsaUrl);
                    if (tsCertificate != null && info != null && info.isValid(tsCertificate, aDate)) {
                        revocationInfos.put(tsCertificate, info);
                    }
                }
            }

            // The live lookup always follows, even after cache hits; entries put here replace any
            // cached entries for the same certificate.
            try {
                // The TSA certificate and chain come from a token requested only for this purpose;
                // any failure is logged and the map built so far is returned.
                TimeStampToken token = this.getDummyTimeStampToken(tsaUrl);
                tsCertificate = CertificateUtils.getTsaCertificateFromToken(token, tsaUrl);

                if (tsCertificate != null) {
                    List<X509Certificate> tsCertificateChain = CertificateUtils.getTsaCertificateChainFromToken(token);
                    OCSPRevocationInfo ocspTSInfo = this.getOCSPRevocationInfo(tsCertificate, tsCertificateChain.toArray(new X509Certificate[0]), aDate, aRevocationInfoUsage);
                    if (ocspTSInfo != null) {
                        revocationInfos.put(tsCertificate, ocspTSInfo);
                        if (ocspTSInfo.needsRevocationInfo()) {
                            X509Certificate cert = ocspTSInfo.getIssuerCertificate();
                            CRLRevocationInfo info = this.getCRLRevocationInfo(cert, tsCertificateChain, aDate, aRevocationInfoUsage);
                            if (info != null) {
                                revocationInfos.put(cert, info);
                            }
                        }
                    } else {
                        CRLRevocationInfo info = this.getCRLRevocationInfo(tsCertificate, tsCertificateChain, aDate, aRevocationInfoUsage);
                        if (info != null) {
                            revocationInfos.put(tsCertificate, info);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("An error occurred while trying to get the TSA revocation info", e);
            }
        }

        return revocationInfos;
    }

    /**
     * Public cache-first OCSP lookup that finds the issuer in aCertificateChain. Unlike the
     * SignatureInfo variant, a fresh response is stored and returned only when it is valid for
     * aCertificate at aDate; otherwise the result is null.
     */
    public OCSPRevocationInfo getOCSPRevocationInfo(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) {
        if (aRevocationInfoUsage == RevocationInfoUsage.CACHE_FIRST) {
            OCSPRevocationInfo ocspRevocationInfo = cache.getOCSPRevocationInfo(aCertificate);
            if (ocspRevocationInfo != null && ocspRevocationInfo.isValid(aCertificate, aDate)) {
                return ocspRevocationInfo;
            }
        }

        // The issuer is taken from the given array by CertificateUtils.findParent.
        X509Certificate issuerCertificate = CertificateUtils.findParent(aCertificate, aCertificateChain);
        BasicOCSPResp basicOCSPResp = this.getOCSPResponse(aCertificate, issuerCertificate);
        if (basicOCSPResp != null) {
            try {
                OCSPRevocationInfo info = new OCSPRevocationInfo(basicOCSPResp, issuerCertificate);
                if (!info.isValid(aCertificate, aDate)) {
                    logger.warn("ocsp response invalid");
                    return null;
                }

                cache.store(aCertificate, info);
                return info;
            } catch (Exception e) {
                logger.error("An error occurred while validating OCSP response", e);
            }
        }

        return null;
    }

    /**
     * Array form of the per-certificate CRL lookup; the array is wrapped as a fixed-size list
     * view.
     */
    public CRLRevocationInfo getCRLRevocationInfo(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) {
        return getCRLRevocationInfo(aCertificate, Arrays.asList(aCertificateChain), aDate, aRevocationInfoUsage);
    }

    /**
     * Per-certificate CRL lookup. It returns a cached entry valid at aDate in CACHE_FIRST mode,
     * else the first distribution point whose CRL is valid for the certificate, else null.
     */
    private CRLRevocationInfo getCRLRevocationInfo(X509Certificate aCertificate, List<X509Certificate> aCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) {
        if (aRevocationInfoUsage == RevocationInfoUsage.CACHE_FIRST) {
            CRLRevocationInfo crlRevocationInfo = cache.getCRLRevocationInfo(aCertificate);
            if (crlRevocationInfo != null && crlRevocationInfo.isValid(aCertificate, aDate)) {
                return crlRevocationInfo;
            }
        }

        List<CRLUrl> distributionPoints = CertificateUtils.getCRLDistributionPoints(aCertificate);
        for (CRLUrl url : distributionPoints) {
            CRLRevocationInfo info = this.getCRLRevocationInfo(url, aCertificate, aCertificateChain, aDate, aRevocationInfoUsage);
            if (info != null && info.isValid(aCertificate, aDate)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Answers whether aCertificate is revoked at aDate, asking OCSP first and then the CRL.
     * REVOKED returns true, any other definite verdict returns false at once, and UNKNOWN moves on
     * to the next source. With no verdict at all the result is false, and a null certificate
     * throws ApiException.
     */
    public boolean isRevoked(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate, RevocationInfoUsage aRevocationInfoUsage) throws ApiException {
        if (aCertificate == null) {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "No signing certificate found");
        }

        OCSPRevocationInfo ocspRevocationInfo = this.getOCSPRevocationInfo(aCertificate, aCertificateChain, aDate, aRevocationInfoUsage);
        if (ocspRevocationInfo != null) {
            Validity validity = ocspRevocationInfo.getCertificateValidity(aCertificate, aDate);
            switch (validity) {
                case REVOKED:
                    return true;
                // UNKNOWN leaves the decision to the CRL below.
                case UNKNOWN:
                    break;
                default:
                    return false;
            }
        }

        CRLRevocationInfo info = this.getCRLRevocationInfo(aCertificate, aCertificateChain, aDate, aRevocationInfoUsage);
        if (info != null) {
            Validity validity = info.getCertificateValidity(aCertificate, aDate);
            switch (validity) {
                case REVOKED:
                    return true;
                case UNKNOWN:
                    break;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Returns the cached TSA certificate for the address, or else one read from a freshly
     * requested token, which is stored in the cache. On a failed request the error is logged and
     * null is returned.
     */
    public X509Certificate getTsaCertificate(String aTsaUrl) {
        X509Certificate tsCertificate = cache.getTimeStampCertificate(aTsaUrl);
        if (tsCertificate != null) {
            return tsCertificate;
        }

        try {
            TimeStampToken token = this.getDummyTimeStampToken(aTsaUrl);
            tsCertificate = CertificateUtils.getTsaCertificateFromToken(token, aTsaUrl);
            cache.storeTimeStampCertificate(aTsaUrl, tsCertificate);
            return tsCertificate;
        } catch (Exception e) {
            logger.error("An error occurred while trying to get the TSA Certificate", e);
        }

        return null;
    }

    /**
     * Requests a time-stamp token only to read the TSA's certificates from the response, so the
     * digest being stamped does not matter.
     */
    private TimeStampToken getDummyTimeStampToken(String aTsaUrl) throws Exception {
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(aTsaUrl);

        // digest() with no prior input hashes zero bytes.
        byte[] tsImprint = tsaClient.getMessageDigest().digest();
        byte[] tsToken = tsaClient.getTimeStampToken(null, tsImprint);

        // The raw token bytes are CMS signed data; wrapping them as a TimeStampToken gives access
        // to the TSA's signer and certificates.
        CMSSignedData signedData = new CMSSignedData(tsToken);
        TimeStampToken token = new TimeStampToken(signedData);

        return token;
    }
}
