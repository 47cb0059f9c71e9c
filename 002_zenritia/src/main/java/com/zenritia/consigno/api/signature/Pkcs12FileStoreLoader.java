/*
 * Opens a PKCS#12 key store file with a password and turns a requested alias into a digital
 * identity built from all the store's X.509 certificates, the alias's chain and its private key as
 * an IAIK RSA key. getDigitalIdentity caches identities per Certificate and, only on a cache miss,
 * logs in, which reloads the store and clears the certificate list, before the three private
 * getters read the loaded keystore. releaseDigitalIdentity drops the store and both caches, so the
 * next request logs in again.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.PasswordHolder;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

import iaik.security.rsa.RSAPrivateKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Pkcs12FileStoreLoader extends CertificateLoader implements ICertificateLoader {

  /**
   * Store loaded by the latest login; null before the first login and after
   * releaseDigitalIdentity.
   */
  private KeyStore keystore;

  private Map<Certificate, IDigitalIdentity> digitalIdentities = new HashMap<Certificate, IDigitalIdentity>();

  /**
   * Certificates converted to IAIK form, filled lazily by getX509Certificates and emptied on each
   * login.
   */
  private List<X509Certificate> certificates = new ArrayList<X509Certificate>();

  public Pkcs12FileStoreLoader () {

  }

  /**
   * Rejects a null or blank password before touching the file. Any failure to open, read or
   * decrypt the store becomes one "login failed" ApiException without the cause. The stream is
   * closed in finally on every path and close errors are ignored.
   */
  public void login (File aFileStore, PasswordHolder aPasswordHolder) throws ApiException {
    if (aPasswordHolder == null || aPasswordHolder.getPassword() == null || StringUtils.isBlank(aPasswordHolder.getPassword())) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "Password not provided");
    }

    FileInputStream fis = null;

    try {
      fis = new FileInputStream(aFileStore);
      keystore = KeyStore.getInstance("PKCS12");
      keystore.load(fis, aPasswordHolder.getPassword().toCharArray());
      // Clearing the list here ties the cached certificates to the store just loaded.
      certificates = new ArrayList<X509Certificate>();
    } catch ( Exception e ) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "login failed");
    } finally {
      if (fis != null){
        try{
          fis.close();
        } catch ( IOException e ) {
          // ignore
        }
      }
    }
  }

  @Override
  public IDigitalIdentity getDigitalIdentity (Certificate aCertificate) throws ApiException {
    // check if already exists
    IDigitalIdentity storedDigitalIdentity = digitalIdentities.get(aCertificate);
    if (storedDigitalIdentity != null) {
      return storedDigitalIdentity;
    }

    // login
    login(getFileStore(aCertificate), aCertificate.getFileStorePasswordHolder());

    // These three calls depend on the keystore loaded by login just above, so that call must come
    // first.
    X509Certificate[] certs = getX509Certificates();
    X509Certificate[] chain = getX509CertificateChain(aCertificate);
    PrivateKey privateKey = getPrivateKey(aCertificate);
    IDigitalIdentity id = new DigitalIdentity(certs, chain, privateKey);
    digitalIdentities.put(aCertificate, id);
    return id;
  }

  @SuppressWarnings("deprecation")
  private X509Certificate[] getX509Certificates () throws ApiException {
    try {
      // The certificate list is filled once per login and then reused until the next login or
      // releaseDigitalIdentity clears it.
      if (certificates.isEmpty()) {
        java.util.List<String> aliases = Collections.list(keystore.aliases());
        for (String alias : aliases) {
          java.security.cert.Certificate certificate = keystore.getCertificate(alias);

          if (certificate instanceof X509Certificate) {
            byte[] certificateRaw = certificate.getEncoded();
            iaik.x509.X509Certificate iaikCertificate = new iaik.x509.X509Certificate(certificateRaw);
            certificates.add(iaikCertificate);
          }
        }
      }

      // A new array is built on every call, while the list stays for reuse until the next login or
      // release.
      return certificates.toArray(new X509Certificate[certificates.size()]);
    } catch ( Exception e ) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
    }
  }

  /**
   * A missing alias is an error, but an alias with no chain, or unknown to the store, gives an
   * empty array. An element that is not X.509 fails the cast and is wrapped in ApiException.
   */
  private X509Certificate[] getX509CertificateChain (Certificate aCertificate) throws ApiException {
    if (aCertificate == null || StringUtils.isBlank(aCertificate.getAlias())) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "Certificate alias not provided.");
    }

    try {
      java.security.cert.Certificate[] certificateChain = keystore.getCertificateChain(aCertificate.getAlias());

      if (certificateChain == null || certificateChain.length == 0) {
        return new X509Certificate[0];
      }

      List<X509Certificate> x509CertificateChain = new ArrayList<X509Certificate>();
      for (java.security.cert.Certificate certificate : certificateChain) {
        x509CertificateChain.add((X509Certificate) certificate);
      }
      return x509CertificateChain.toArray(new X509Certificate[certificateChain.length]);
    } catch ( Exception e ) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
    }
  }

  @SuppressWarnings("deprecation")
  private PrivateKey getPrivateKey (Certificate aCertificate) throws ApiException {
    if (aCertificate == null || StringUtils.isBlank(aCertificate.getAlias()) || aCertificate.getPrivateKeyPasswordHolder() == null) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "Certificate alias or password not provided.");
    }

    try {
      Key privateKey = keystore.getKey(aCertificate.getAlias(), aCertificate.getPrivateKeyPasswordHolder().getPassword().toCharArray());
      if (privateKey == null) {
        throw new IllegalStateException("Private Key null");
      }
      byte[] privateKeyRaw = privateKey.getEncoded();
      PrivateKey iaikPrivateKey = new RSAPrivateKey(privateKeyRaw);
      return iaikPrivateKey;
    } catch ( Exception e ) {
      throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
    }
  }

  @Override
  public void releaseDigitalIdentity () {
    if (keystore != null) {
      keystore = null;
    }

    if (digitalIdentities != null) {
      digitalIdentities = new HashMap<Certificate, IDigitalIdentity>();
    }

    if (certificates != null) {
      certificates = new ArrayList<X509Certificate>();
    }
  }
}
