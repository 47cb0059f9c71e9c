package com.zenritia.consigno.api.ssa;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.PasswordHolder;
import com.zenritia.consigno.api.signature.ICertificateLoader;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.ssa.entity.SsaCredential;
import com.zenritia.consigno.api.ssa.entity.SsaCredentialSAD;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SsaCertificate extends Certificate {
    public static final String SCHEME_SSA = "ssa://";

    private SsaCredential ssaCredential;
    private SsaCredentialSAD credentialSAD;
    /**
     * Final, and only filled by copying in setChainX509CertificateHolders. The getter returns this
     * live list, and the loader treats element 0 as the signer certificate.
     */
    private final List<X509CertificateHolder> chainX509CertificateHolders = new ArrayList<>();

    public SsaCertificate(String uriPath) throws URISyntaxException {
        location = parseURI(uriPath);
        // The credential id is taken from the host of the parsed location, which is the field
        // inherited from Certificate.
        ssaCredential = new SsaCredential(location.getHost());
        credentialSAD = null;
    }

    public SsaCertificate(String uriPath, String credentialId) throws URISyntaxException {
        location = parseURI(uriPath);
        ssaCredential = new SsaCredential(credentialId);
        credentialSAD = null;
    }

    public SsaCertificate(String dn, SsaCredential ssaCredential, List<X509CertificateHolder> chainX509CertificateHolders)
            throws URISyntaxException {
        location = parseURI(SCHEME_SSA + ssaCredential.getCredentialId() + "/" + dn);
        this.ssaCredential = ssaCredential;
        // credentialSAD is not assigned here and keeps its default of null.
        setChainX509CertificateHolders(chainX509CertificateHolders);
    }

    public SsaCredential getSsaCredential() {
        return ssaCredential;
    }

    public void setSsaCredential(SsaCredential ssaCredential) {
        this.ssaCredential = ssaCredential;
    }

    public String getCredentialId() {
        // Returns null when no credential is set, instead of throwing.
        return ssaCredential != null ? ssaCredential.getCredentialId() : null;
    }

    /**
     * Returns the first key algorithm listed for the credential, or null when none are listed.
     */
    public String getCredentialSignAlgo() {
        String signAlgo = null;
        if (ssaCredential != null && ssaCredential.getKeyAlgorithms() != null && !ssaCredential.getKeyAlgorithms().isEmpty()) {
            signAlgo = ssaCredential.getKeyAlgorithms().get(0);
        }
        return signAlgo;
    }

    public List<X509CertificateHolder> getChainX509CertificateHolders() {
        return chainX509CertificateHolders;
    }

    public void setChainX509CertificateHolders(List<X509CertificateHolder> chainX509CertificateHolders) {
        // Replaces the contents rather than the list reference, so a list obtained earlier from
        // the getter sees the change. A null argument simply empties the chain.
        this.chainX509CertificateHolders.clear();
        if (chainX509CertificateHolders != null) {
            this.chainX509CertificateHolders.addAll(chainX509CertificateHolders);
        }
    }

    public SsaCredentialSAD getCredentialSAD() {
        return credentialSAD;
    }

    public void setCredentialSAD(SsaCredentialSAD credentialSAD) {
        this.credentialSAD = credentialSAD;
    }

    /**
     * Has the same effect as setCredentialSAD(null).
     */
    public void clearCredentialSAD() {
        credentialSAD = null;
    }

    @Override
    public PasswordHolder getFileStorePasswordHolder() {
        // These password-holder accessors do not apply here, so both getters and the setter throw
        // UnsupportedOperationException to callers of the inherited API.
        throw new UnsupportedOperationException("Not implemented for SSA Certificate.");
    }

    @Override
    public void setFileStorePasswordHolder(PasswordHolder aFileStorePasswordHolder) {
        throw new UnsupportedOperationException("Not implemented for SSA Certificate.");
    }

    @Override
    public PasswordHolder getPrivateKeyPasswordHolder() {
        throw new UnsupportedOperationException("Not implemented for SSA Certificate.");
    }

    @Override
    protected ICertificateLoader createLoader() throws UnsupportedOperationException {
        // The returned loader builds the identity from the stored chain list rather than from a
        // file store.
        return new SsaCertificateLoader();
    }

    @Override
    public void wipe() {
        // Empty for SSA Certificate
    }

}
