/*
 * Checks that every non-directory jar entry outside META-INF is signed, with the first signer
 * certificate equal to one embedded certificate. Both verify methods do nothing unless the system
 * property integrityCheck parses as true. The no-argument form finds the location this class was
 * loaded from and delegates to verify(URI). Any failure on either path ends as
 * APIInitializationException with API_INTEGRITY_CHECK_FAILED.
 */
package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.codec.binary.Base64;

public class JarSigningValidator implements IJarSigningValidator {

    /**
     * Base64 encoding of the certificate bytes that CertificateFactory parses as the expected
     * signer. verify(URI) compares each entry's first certificate against it.
     */
    private final static String BASE64PUBLICKEY = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUZEakNDQS9hZ0F3SUJBZ0lFVEJkT0h6QU5CZ2txaGtpRzl3MEJBUVVGQURDQnZqRUxNQWtHQTFVRUJoTUNWVk14RmpBVUJnTlZCQW9URFVWdWRISjFjM1FzSUVsdVl5NHhPVEEzQmdOVkJBc1RNSGQzZHk1bGJuUnlkWE4wTG01bGRDOXljR0VnYVhNZ2FXNWpiM0p3YjNKaGRHVmtJR0o1SUhKbFptVnlaVzVqWlRFZk1CMEdBMVVFQ3hNV0tHTXBJREl3TURrZ1JXNTBjblZ6ZEN3Z1NXNWpMakU3TURrR0ExVUVBeE15Ulc1MGNuVnpkQ0JEYjJSbElGTnBaMjVwYm1jZ1EyVnlkR2xtYVdOaGRHbHZiaUJCZFhSb2IzSnBkSGtnTFNCTU1VUXdIaGNOTVRNd056QTFNVGd3TVRVeVdoY05NVFl3TnpBMU1EY3pNVEl4V2pCeE1Rc3dDUVlEVlFRR0V3SkRRVEVQTUEwR0ExVUVDQk1HVVhWbFltVmpNUkV3RHdZRFZRUUhFd2hOYjI1MGNtVmhiREVlTUJ3R0ExVUVDaE1WVG05MFlYSnBkWE1nVTI5c2RYUnBiMjRnU1c1ak1SNHdIQVlEVlFRREV4Vk9iM1JoY21sMWN5QlRiMngxZEdsdmJpQkpibU13Z2dFaU1BMEdDU3FHU0liM0RRRUJBUVVBQTRJQkR3QXdnZ0VLQW9JQkFRQ1o1KytpVTUvdlRQSlJmL3kzZVJXOUt5djFYZDVVSjlPb25tRmVnSmhocWRlWjRPSTBBR3BodHpjYXVFS3hGNXYzYzNLdmJvdm9PU09saUM0VjVCMmdaSnBSRkdFQWlWbXp2ZHdJdE1QVzlubjhCM3FqSHdQMm14TWxwWm0vUktsc3dnckNPWG4raSt1YUNSeS83OFBZYmt0Rnl0NElPcnBhY3l2UllpV1BNSWkvNHRKSHJIVmZpM01MTGR2QjhiSkxXMWlnb3JjWHE4WDA3aWdScVlXMzRVQWUvRmJvSzJ4SUxwRWpaT0U0ME4rMWg4SlRsWTIrSmoycGQ1MkVOeUx3b3Y5R2lpN0lpS2xhNWE4UXYvK0JtSGFEWHZESFdBcGlhbnZlYm0xeGh6UkxDY2hKL0JCY2h5UHZDQVk0aWlFMERST01CM1FvOGJhbDNsdEg5bWV6QWdNQkFBR2pnZ0ZlTUlJQldqQU9CZ05WSFE4QkFmOEVCQU1DQjRBd0h3WURWUjBsQkJnd0ZnWUlLd1lCQlFVSEF3TUdDaXNHQVFRQmdqYzlBUUV3WkFZSUt3WUJCUVVIQVFFRVdEQldNQ01HQ0NzR0FRVUZCekFCaGhkb2RIUndPaTh2YjJOemNDNWxiblJ5ZFhOMExtNWxkREF2QmdnckJnRUZCUWN3QW9ZamFIUjBjRG92TDJGcFlTNWxiblJ5ZFhOMExtNWxkQzlzTVdRdE1qQTBPQzVqWlhJd013WURWUjBmQkN3d0tqQW9vQ2FnSklZaWFIUjBjRG92TDJOeWJDNWxiblJ5ZFhOMExtNWxkQzlzWlhabGJERmtMbU55YkRCQkJnTlZIU0FFT2pBNE1EWUdDbUNHU0FHRyttd0tBUU13S0RBbUJnZ3JCZ0VGQlFjQ0FSWWFhSFIwY0RvdkwzZDNkeTVsYm5SeWRYTjBMbTVsZEM5eWNHRXdId1lEVlIwakJCZ3dGb0FVcDdHcXhMWUc3ZDNLbjRpVWxvTFY1ME5CMFNVd0hRWURWUjBPQkJZRUZONzA1dUVHSy84WGtrMElwSWhBQVduV1ExS1lNQWtHQTFVZEV3UUNNQUF3RFFZSktvWklodmNOQVFFRkJRQURnZ0VCQUp2T3ZlL1FBdWFobU9CZllVNnhEM29KN0FaZDBkeFdoREJPZCt3aWtIYjhQejk1SUNicTFIN3UvWFZvMkhFVHdYSnJVeVRHYk52U2p1VldDeDNIdmc3NElGQXNkT25PbWM0bUI1dnprdy9rRnBqa2NJTjRNQmt3eEtmd2ExZDlvT3dCRjlDblg3YllPT1YwR25rakhuWFp2V3k0VEtISFpyWXFMMVdWSytOc3ZSbm9mLy9rOFgvN2JWc2RObnFybGtjZ1h2K1p4N0lvU2tjY1gyTlhxRmk1aEhLaEVGd3preDE3elUrTDRTU211dFpHL0tEc3ZFSFNuaDgvSzZJa1pPdWRybkxuczN3bkpMNnMyakQ3cWpDT2VWSnp6dFlxbVVKNHgyWWJzU0g0ZU5EYTlCNC9rNGpSajJqYzAxR1FGbmJlSzFkVjZmeEhDeHVNTnM3UFVDMD0KLS0tLS1FTkQgQ0VSVElGSUNBVEUtLS0tLQ==";
    
	private final boolean isTest = false;
	
	public JarSigningValidator()
	{
	}

	@Override
	public void verify() throws APIInitializationException {
		// If the property is absent or is anything other than "true" (case-insensitive), the check
		// is skipped; for example, -DintegrityCheck=yes disables it.
		if(!Boolean.parseBoolean(System.getProperty("integrityCheck"))) { return; }
        try {
            try {
                // If the code source is null or its location cannot be opened as a jar file, the
                // failure still surfaces as API_INTEGRITY_CHECK_FAILED.
                ProtectionDomain protectionDomain = getClass().getProtectionDomain();
                CodeSource codeSource = protectionDomain.getCodeSource();
                URL url = codeSource.getLocation();
                verify(url.toURI());
            } catch (Exception e) {
                throw new IllegalStateException("Problem while fetching jar url.", e);
            }
        } catch (Exception anEx) {
            throw new APIInitializationException(ApiInitializationError.API_INTEGRITY_CHECK_FAILED, anEx);
        }        
	}
	
    /**
     * Verify the content of this API archive file to ensure its integrity.
     * 
     * @param aJarUri a given jar web path
     * @throws APIInitializationException an integrity check error exception when the integrity check fails.
     */
    @Override
    public void verify(final URI aJarUri) throws APIInitializationException {
    	if(!Boolean.parseBoolean(System.getProperty("integrityCheck"))) { return; }
        try {
            //
            // This will parse the certificate and allow us to return the
            // public key contained
            //
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is parsed on every call. A malformed constant throws
            // CertificateException and fails verification before the jar is opened.
            Certificate rightCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(BASE64PUBLICKEY)));

            byte[] buffer = new byte[8192];

            final JarFile jarFile;
            try {
                final File file = new File(aJarUri);
                // The true flag makes JarFile verify signatures, which is what fills in
                // getCertificates once an entry has been read.
                jarFile = new JarFile(file,true);
            } catch (Exception e) {
                throw new IllegalStateException("Problem while opening jar file.", e);
            }
            final Enumeration<JarEntry> entries = jarFile.entries();

            try {
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    InputStream inStream = jarFile.getInputStream(entry);
                    {
                        // The entry must be fully read before its certificates are available
                        while (inStream.read(buffer) != -1);
                    }

                    inStream.close();
                    // This is null for unsigned entries. For signed entries it lists the signers'
                    // certificates, so certs[0] comes from the first signer's chain.
                    final Certificate[] certs = entry.getCertificates();

                    // META-INF holds the manifest and signature files, and directories carry no
                    // content, so both are exempt; META-INF/MANIFEST.MF passes even though it is
                    // not itself signed.
                    if (!(entry.isDirectory() || entry.getName().startsWith("META-INF/"))) {
                        //
                        // No certs ? No signed entry ==> Thrown exception
                        //
                        if ((certs == null) || (certs.length == 0)) {
                            throw new SecurityException("Jar entry not signed: " + entry.getName());
                        } else {
                            //
                            // Check the first element in list to be the right signing code
                            //
                            if (!certs[0].equals(rightCert)) {
                                throw new SecurityException("Jar entry not signed with the right code signing: "
                                        + entry.getName());
                            } 
                        }
                    }
                }
            } finally {
                // Runs both on success and on the first SecurityException, so the file is released
                // before the wrapped error propagates.
                jarFile.close();
            }

        } catch (Exception e) {
            // Catches everything raised while parsing the certificate, opening the jar and
            // checking entries, so callers see one exception type with the cause attached.
            throw new APIInitializationException(ApiInitializationError.API_INTEGRITY_CHECK_FAILED, e);
        }
    }
}
