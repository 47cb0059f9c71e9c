package com.zenritia.consigno.api.ssa;

import com.zenritia.consigno.api.ssa.entity.SsaCredential;
import com.zenritia.consigno.api.ssa.entity.SsaCredentialSAD;
import com.zenritia.consigno.api.ssa.entity.SsaServiceProviderInfo;
import com.sun.istack.NotNull;

import java.util.List;
import java.util.Optional;

/**
 * This SSA Service must be implemented to provide
 * communication between consigno and a SSA Provider.
 */
public interface ISsaService {

    /**
     * Initialize all needed resources for a successful
     * service call.
     */
    void initResources();

    /**
     * Release all resources after service call.
     */
    void releaseResources();

    /**
     * Return the current SSA Service Availability.
     *
     * @return true if the SSA Service is available
     */
    boolean isServiceAvailable();

    /**
     * Get the Service Provider Information.
     *
     * @return the {@link Optional} of {@link SsaServiceProviderInfo}
     */
    Optional<SsaServiceProviderInfo> getServiceProviderInfo();

    /**
     * Get the List of Credential Identification objects
     *
     * @return the list of credential identification strings
     */
    List<String> getCredentialIds();

    /**
     * Get the credential information matching the credential identification passed.
     *
     * @param credentialId the credential identification
     * @return the {@link Optional} of {@link SsaCredential}
     */
    Optional<SsaCredential> getCredentialInfo(@NotNull String credentialId);

    /**
     * Send a one-time password for the credential identification passed.
     *
     * @param credentialId the credential identification
     */
    void sendOtp(@NotNull String credentialId);

    /**
     * Authorize a signature for the credential, number of signatures and otp passed.
     *
     * @param otp            the one-time password
     * @param credentialId   the credential identification
     * @param nbrSignatures  the number of signatures
     * @return the {@link Optional} of {@link SsaCredentialSAD}
     */
    Optional<SsaCredentialSAD> authorize(String otp, String credentialId, Integer nbrSignatures);

    /**
     * Get the SAD (Signature Authorization Data).
     *
     * @param otp            the one-time password
     * @param credentialId   the credential identification
     * @param nbrSignatures  the number of signatures
     * @return the {@link Optional} of {@link SsaCredentialSAD}
     */
    default Optional<SsaCredentialSAD> getSAD(String otp, String credentialId, Integer nbrSignatures) {
        return authorize(otp, credentialId, nbrSignatures);
    }

    /**
     * Sign the document hash with all related data information.
     *
     * @param credentialId   the credential identification
     * @param sad            the SAD (Signature Authorization Data).
     * @param documentHash   the Document Hash
     * @param hashAlgorithm  the hash algorithm
     * @param signAlgorithm  the signature algorithm
     * @return the {@link Optional} of {@link String}
     */
    Optional<String> signDocumentHash(String credentialId, String sad, String documentHash, String hashAlgorithm, String signAlgorithm);
}
