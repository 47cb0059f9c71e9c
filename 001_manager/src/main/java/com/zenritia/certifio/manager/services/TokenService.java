package com.zenritia.certifio.manager.services;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.CapiCredentialCreatorOrRecoverer;
import com.entrust.toolkit.credentials.CapiCredentialWriter;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.security.provider.Initializer;
import com.entrust.toolkit.util.AuthorizationCode;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.entrust.toolkit.x509.LdapDirectory;
import com.zenritia.certifio.manager.config.EnvProperties;
import com.zenritia.certifio.manager.config.PKIProperties;
import com.zenritia.certifio.manager.entities.PKIConnection;
import com.zenritia.certifio.manager.exceptions.TokenException;
import com.zenritia.consigno.sdk.core.SDKUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Service to manage Tokens
 */
@Service
public class TokenService {

    private static Logger logger = LoggerFactory.getLogger(TokenService.class);

    private static final String TOKEN_SERVICE_URL = "/rs/selfserve/token/init";

    private static final String SAFENET_TOKEN = "SafeNet";

    private final PKIProperties pki;
    private final EnvProperties props;
    private final ResourceLoader resourceLoader;

    static {
        // The native token libraries are loaded once, when the class is first used; on non-Windows
        // systems nothing is loaded.
        loadTokenLibs();
    }

    /**
     * Build the service with it's dependencies
     *
     * @param aPKIProperties PKI endpoints configuration
     * @param anEnvProperties Environment configuration
     * @param aResourceLoader Resource loader to load application dll resources
     */
    @Autowired
    public TokenService(final PKIProperties aPKIProperties, final EnvProperties anEnvProperties, final ResourceLoader aResourceLoader) {
        pki = aPKIProperties;
        props = anEnvProperties;
        resourceLoader = aResourceLoader;
    }

    /**
     * Load the token libraries
     */
    private static void loadTokenLibs() {
        if (SDKUtils.IS_OS_WIN) {
            try {
                System.loadLibrary("eToken");
                System.loadLibrary("eTPKCS11");
                System.loadLibrary("IDPrimePKCS11");
                System.loadLibrary("PKCS11Wrapper");
            } catch (Throwable e) {
                logger.error("An error occurred while loading Token libraries", e);
            }
        }
    }

    /**
     * Activate the token certificates
     *
     * @param aPkiName    name of the PKI to activate the certificates in
     * @param aPin        the user initial pin
     * @param aRefNumber  certificates activation reference number
     * @param anAuthCode  certificates activation authorization code
     *
     * @throws TokenException if an error occurs during activation
     */
    public void internalActivateTokenCertificate(final String aPkiName, final String aPin, final String aRefNumber,
                                                 final String anAuthCode) throws TokenException {
        logger.debug("Activating certificates");
        User user = null;
        try {
            PKIConnection pkiConnection = pki.getPKIConnectionByName(aPkiName);
            ManagerTransport transport = pkiConnection.getManager();
            LdapDirectory directory = pkiConnection.getDirectory();

            SecureStringBuffer secureRefNum = new SecureStringBuffer(aRefNumber.toCharArray());
            AuthorizationCode secureAuthCode = new AuthorizationCode(new StringBuffer(anAuthCode));
            SecureStringBuffer securePassword = new SecureStringBuffer(new StringBuffer(aPin));

            user = new User();
            user.setConnections(directory, transport);

            // Credentials are created or recovered with the reference number and authorization
            // code, and the writer stores them in the Windows CAPI store; forcing secure key
            // import applies to those imported keys.
            CapiCredentialCreatorOrRecoverer creator = new CapiCredentialCreatorOrRecoverer(secureRefNum, secureAuthCode);
            CapiCredentialWriter writer = new CapiCredentialWriter();
            writer.setForceSecureKeyImport(true);
            user.setCredentialWriter(writer);

            // login performs the activation itself; the user is logged out again in finally
            // because only the side effect of writing credentials is needed.
            user.login(creator, securePassword);
        } catch (Exception e) {
            logger.error("", e);
            throw new TokenException("TOKEN_ACTIVATION_ERROR", e);
        } finally {
            // logout is attempted only for a logged-in user; a UserNotLoggedInException raised in
            // between is ignored, so cleanup cannot hide the original error.
            if (user != null && user.isLoggedIn()) {
                try {
                    user.logout();
                } catch (UserNotLoggedInException e) {
                    // Nothing to do
                }
            }
            // Reset the security providers
            Initializer.getInstance().setProviders(4);
        }
    }

    /**
     * Initialize the Token
     *
     * @param aPin the pin to set for the user
     * @param aPkiName the PKI Name
     * @param overWrite true if certificates are to be overwritten, false otherwise
     * @param aSessionId the client session id
     * @throws TokenException if an error occurs initializing the Token
     */
    public void internalInitToken(final String aPin, final String aPkiName, final String overWrite, final String aSessionId)
            throws TokenException {
        Module pkcs11 = null;
        try {
            pkcs11 = initializePkcs11();
            final Token token = getToken(pkcs11);
            // A null response, which occurs on 404 or on any status other than 200, is only
            // logged; initialization still goes ahead, while a 403 aborts it by throwing.
            final JSONObject json = getJsonResponse(token, aSessionId, overWrite);
            if (json == null) {
                logger.error("Json Response null");
            }
            char[] key = "000000000000000000000000000000000000000000000000".toCharArray();
            Session session = null;

            logger.debug("Token: initToken");
            // Open sessions are closed first, because reinitializing a token that has sessions
            // open fails under PKCS#11. initToken erases everything already on the token.
            token.closeAllSessions();
            token.initToken(key, "Example Signer");

            logger.debug("Set User Pin with default");
            // The security officer opens a read-write session with the key set above to establish
            // a known user PIN, which the user then replaces in a separate session.
            session = token.openSession(true, true, null, null);
            session.login(false, key);

            final char[] defaultPin = "1234567890".toCharArray();
            session.initPIN(defaultPin);
            session.logout();
            session.closeSession();

            logger.debug("Log as user and change pin");
            session = token.openSession(true, true, null, null);
            // The user logs in with the temporary PIN and sets the caller's PIN, so the temporary
            // value does not remain valid after initialization.
            session.login(true, defaultPin);
            session.setPIN(defaultPin, aPin.toCharArray());

            try {
                logger.debug("Write certificate chain.");
                String rootCert = loadCertAsBase64("zenritia_root_ca");
                String caCert = loadCertAsBase64("zenritia_ca");
                // The root certificate is written before the CA certificate; both are stored as
                // token objects in the user session that is still open.
                session.createObject(importCertificate(rootCert));
                session.createObject(importCertificate(caCert));

                session.logout();
                session.closeSession();
            } catch (Exception e) {
                logger.error("", e);
                throw new TokenException("TOKEN_ACTIVATION_ERROR", e);
            }

            logger.debug("Done initializing token");
        } catch (TokenException te) {
            throw te;
        } catch (Exception e) {
            logger.error("", e);
            throw new TokenException("TOKEN_GENERAL_FAILURE", e);
        } finally {
            try {
                if (pkcs11 != null) {
                    // The module is finalized even if initialization failed partway; a finalize
                    // error is only logged as a warning so it does not mask the original
                    // exception.
                    pkcs11.finalize(null);
                }
            } catch (iaik.pkcs.pkcs11.TokenException e) {
                logger.warn("An error occurred while finalizing pkcs11 {}", e.getMessage());
            }
            Initializer.getInstance().setProviders(4);
        }
    }

    /**
     * Load the specified certificate and it's base 64 encoded value as string
     *
     * @param aCertName name of the certificate to load
     * @return the certificate as a Base64 encoded string
     * @throws CertificateException if an error occurs loading the certificate
     */
    private String loadCertAsBase64(String aCertName) throws CertificateException {
        // The certificate is read as a classpath resource named after aCertName with ".cer" added;
        // a missing resource gives a null stream, which makes generateCertificate fail.
        InputStream in = getClass().getResourceAsStream("/" + aCertName + ".cer");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        return Base64.encodeBase64String(cert.getEncoded());
    }

    /**
     * Initialize the PKCS#11 module
     *
     * @return the PKCS#11 module
     * @throws IOException if the dll cannot be found to be loaded
     * @throws iaik.pkcs.pkcs11.TokenException if the token cannot be initialized
     */
    private Module initializePkcs11() throws IOException, iaik.pkcs.pkcs11.TokenException {
        // Both native libraries are resolved relative to the working directory as dll/...; getFile
        // throws IOException when they are absent.
        final File wrapperLib = resourceLoader.getResource("file:dll/PKCS11Wrapper.dll").getFile();
        final File moduleLib = resourceLoader.getResource("file:dll/eTPKCS11.dll").getFile();
        logger.debug("Initializing Token using module {} and wrapper {}", moduleLib.getAbsolutePath(), wrapperLib.getAbsolutePath());
        Module pkcs11 = Module.getInstance(moduleLib.getAbsolutePath(), wrapperLib.getAbsolutePath());
        pkcs11.initialize(null);
        return pkcs11;
    }

    /**
     * Retrieves the token based on the SafeNet token
     *
     * @param pkcs11 the pkcs#11 module
     * @return the qualified token
     * @throws iaik.pkcs.pkcs11.TokenException if an error occurs initializing and retrieving the slots
     * @throws TokenException if no qualified slot with qualified token are found
     */
    private Token getToken(Module pkcs11) throws iaik.pkcs.pkcs11.TokenException, TokenException {
        // Only slots with a token present are listed. The last slot whose description or
        // manufacturer contains "SafeNet", ignoring case, is chosen, despite what the warning
        // message says.
        Slot[] slots = pkcs11.getSlotList(true);
        if (slots.length < 1) {
            throw new TokenException("TOKEN_NO_SLOT_CODE");
        } else if (slots.length > 1) {
            logger.warn("More than one slot has been found! Using the first one...");
        }

        Slot tokenSlot = null;
        for (Slot slot : slots) {
            SlotInfo info = slot.getSlotInfo();
            if (info == null) {
                logger.warn("No SlotInfo found...");
            } else {
                logger.info("Slot found: {}", slot.getSlotInfo());
                if (StringUtils.containsIgnoreCase(info.getSlotDescription(), SAFENET_TOKEN)
                        || StringUtils.containsIgnoreCase(info.getManufacturerID(), SAFENET_TOKEN)) {
                    tokenSlot = slot;
                }
            }
        }

        // A matching slot whose token has been removed in the meantime is rejected in the same way
        // as having no match.
        if (tokenSlot != null && tokenSlot.getToken() != null) {
            return tokenSlot.getToken();
        } else {
            logger.error("No qualified slot found!");
            throw new TokenException("TOKEN_NO_SLOT_FOUND");
        }
    }

    /**
     * Retrieve the JSON response from the information of the Token
     *
     * @param aToken the token
     * @param aSessionId the client session id
     * @param overWrite true if certificates are to be overwritten, false otherwise
     * @return the JSON response from the information of the Token
     * @throws IOException if an error occurs during the response
     * @throws TokenException if the server refuses
     * @throws iaik.pkcs.pkcs11.TokenException if an error occurs retrieving token information
     */
    private JSONObject getJsonResponse(final Token aToken, final String aSessionId, final String overWrite)
            throws IOException, TokenException, iaik.pkcs.pkcs11.TokenException {
        JSONObject json = null;

        final TokenInfo tokenInfo = aToken.getTokenInfo();
        final String serialNumber = aToken.getTokenInfo().getSerialNumber();

        // The values are concatenated without URL encoding, so characters such as '&' or '=' in
        // any of them would change the form fields.
        final String urlParameters = "serialNumber=" + serialNumber + "&sessionKey=" + aSessionId + "&model=" + tokenInfo.getModel() +
                "&manufacturer=" + tokenInfo.getManufacturerID() + "&overWrite=" + overWrite;
        byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
        int postDataLength = postData.length;

        final String request = getTokenServiceUrl();
        final URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        // Redirects are not followed, so any 3xx status falls through to the default branch and
        // ends in a null result.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setUseCaches(false);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(postData);
        out.close();

        BufferedReader in;
        String line;
        switch (conn.getResponseCode()) {
            case 403:
                logger.warn("403: Forbidden");
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String mbID = null;
                while ((line = in.readLine()) != null) {
                    mbID = line;
                    System.out.println(mbID);
                }
                in.close();
                logger.warn("TOKEN_MEMBERSHIP_MISMATCH" + "," + mbID);
                throw new TokenException("TOKEN_MEMBERSHIP_MISMATCH");
            case 404:
                logger.warn("404: Not found");
                break;
            default:
                logger.warn("Server sent the response code: {}", conn.getResponseCode());
                if (conn.getResponseCode() != 200) {
                    break;
                }
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Each line of the response is parsed as its own JSON object and only the last one
                // is returned, so the body is expected to be a single line of JSON.
                while ((line = in.readLine()) != null) {
                    json = new JSONObject(line);
                }
                in.close();
                return json;
        }
        return null;
    }

    /**
     * Generate a random pin
     *
     * @return a random pin
     */
    private char[] generateRandomPin() {
        SecureRandom rnd = new SecureRandom();
        byte[] buffer = new byte[10];
        rnd.nextBytes(buffer);
        // 10 random bytes hex-encode to a 20-character PIN, two characters per byte.
        return Hex.encodeHexString(buffer).toCharArray();
    }

    /**
     * Import a certificate from an encoded string into a X509PublicKeyCertificate
     *
     * @param anEncodedCert the string encoded certificate to import
     * @return the PKCS#11 X509PublicKeyCertificate
     * @throws Exception if an error occurs during import
     */
    private static X509PublicKeyCertificate importCertificate(String anEncodedCert) throws Exception {
        final byte[] cert = Base64.decodeBase64(anEncodedCert);
        return importCertificate(
                (iaik.x509.X509Certificate) CertificateFactory.getInstance("X.509", "IAIK").generateCertificate(new ByteArrayInputStream(cert)));
    }

    /**
     * Constructs the URL to the self serve token service
     * @return the URL to the self serve token service
     */
    private String getTokenServiceUrl() {
        return props.getCertifioUrl() + TOKEN_SERVICE_URL;
    }

    /**
     * Import the specified certificate into a X509PublicKeyCertificate
     *
     * @param aCert the certificate to import
     * @return the PKCS#11 X509PublicKeyCertificate
     * @throws Exception if certificate information cannot be retrieved
     */
    private static X509PublicKeyCertificate importCertificate(iaik.x509.X509Certificate aCert) throws Exception {
        X509PublicKeyCertificate certificateObject = new X509PublicKeyCertificate();

        Name subjectDN = aCert.getSubjectDN();
        String subjectCommonName = subjectDN.getRDN(ObjectID.commonName);
        char[] label = subjectCommonName.toCharArray();
        // The object ID is the SHA-1 digest of the RSA modulus as a signed big-endian array, which
        // may have a leading zero byte; the cast fails for keys that are not RSA.
        byte[] newObjectID = ((RSAPublicKey) aCert.getPublicKey()).getModulus().toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        newObjectID = md.digest(newObjectID);
        byte[] encodedSubject = aCert.getSubjectDN().getEncoded();
        byte[] encodedIssuer = aCert.getIssuerDN().getEncoded();
        INTEGER asn1Integer = new INTEGER(aCert.getSerialNumber());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The serial number is DER-encoded as an ASN.1 INTEGER, including its tag and length, as
        // the PKCS#11 serial-number attribute expects; for example, 5 becomes 02 01 05.
        DerCoder.encodeTo(asn1Integer, buffer);

        // The object is marked as a token object so that it persists on the token, and as public
        // so that it can be read without logging in.
        certificateObject.getToken().setBooleanValue(Boolean.TRUE);
        certificateObject.getPrivate().setBooleanValue(Boolean.FALSE);
        certificateObject.getLabel().setCharArrayValue(label);
        certificateObject.getId().setByteArrayValue(newObjectID);
        certificateObject.getSubject().setByteArrayValue(encodedSubject);
        certificateObject.getIssuer().setByteArrayValue(encodedIssuer);
        certificateObject.getSerialNumber().setByteArrayValue(buffer.toByteArray());
        certificateObject.getValue().setByteArrayValue(aCert.getEncoded());

        return certificateObject;
    }
}
