/*
 * Lists the signing certificates available on this machine, and creates or recovers profile (EPF)
 * credentials on disk. On Windows, listing reads the system store through the SDK's device lister;
 * elsewhere it returns the most-recently-used EPF list. createOrRecover prepares the target file
 * and connects a toolkit user to the named PKI's directory and manager. It then logs in so the
 * profile is written, and records the path as last used and known. The two EPF readers open a
 * profile through the SDK's EPF device factory with a password and read its signing certificate.
 */
package com.zenritia.certifio.manager.services;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.CredentialCreatorOrRecoverer;
import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.CredentialWriter;
import com.entrust.toolkit.credentials.FilenameProfileWriter;
import com.entrust.toolkit.util.AuthorizationCode;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.entrust.toolkit.x509.LdapDirectory;
import com.zenritia.certifio.manager.config.PKIProperties;
import com.zenritia.certifio.manager.entities.Certificate;
import com.zenritia.certifio.manager.entities.DeviceType;
import com.zenritia.certifio.manager.entities.PKIConnection;
import com.zenritia.certifio.manager.exceptions.ActivationException;
import com.zenritia.certifio.manager.utils.EntrustUtils;
import com.zenritia.certifio.manager.utils.JniCapiUtils;
import com.zenritia.certifio.manager.utils.OSXCertSearchHandler;
import com.zenritia.certifio.manager.utils.WinCertSearchHandler;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.sdk.core.SDK;
import com.zenritia.consigno.sdk.core.SDKUtils;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.StringSecureCredentials;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.provider.ListDeviceTypeEntries;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that handles certificate
 * 
 */
@Service
public class CertificatesService {

	private static Logger logger = LoggerFactory.getLogger(CertificatesService.class);

	static {
		// Runs once when the class is loaded, ahead of any instance method.
		JniCapiUtils.initializeCapi();
	}

	private final PKIProperties pki;

	private final SDK sdk;

	@Autowired
	public CertificatesService(PKIProperties aPKIProperties, SDK aSDK) {
		pki = aPKIProperties;
		sdk = aSDK;
	}

	public List<Certificate> getCertificates() throws Exception {
		// Windows reads the MSCAPI store; every other OS falls back to the known-EPF list, so
		// store certificates are listed only on Windows.
		if (SDKUtils.IS_OS_WIN) {
			return getMscapiCertificates();
		} else {
			return getEpfCertificates();
		}
	}

	/**
	 * Returns all the MSCAPI Entust certificates currently available in the system keystore
	 * 
	 * @return the list of certificates
	 * @throws Exception
	 */
	public List<Certificate> getMscapiCertificates() throws Exception {
		// The lister comes from the SDK's bean container, and "all" is passed as the listing
		// filter for the MSCAPI device type.
		ListDeviceTypeEntries listDeviceMgr = sdk.getBean(ListDeviceTypeEntries.class);
		DeviceContent[] devices = listDeviceMgr.listDevice(DeviceType.MSCAPI.getName(), "all");
		// The capacity is only the device count; one Certificate is added per certificate, not per
		// device, so 2 devices holding 3 and 1 certificates give 4 entries.
		List<Certificate> certs = new ArrayList<Certificate>(devices.length);
		for (DeviceContent device : devices) {
			for (DeviceContent.CertInfo info : device.getCerts()) {
				Certificate c = new Certificate(DeviceType.MSCAPI.getName(), device.getDevice(), info);
				certs.add(c);
			}
		}
		return certs;
	}

	/**
	 * Gets a list of the known EPFs
	 * 
	 * @return A list of certificate containing the Named DN and the alias
	 */
	public List<Certificate> getEpfCertificates() {
		List<Certificate> certs = null;

		if (SDKUtils.IS_OS_WIN) {
			// The handler's most-recently-used result is returned as is, with no filtering here.
			certs = new WinCertSearchHandler().findMostRecentlyUsed();
		} else {
			certs = new OSXCertSearchHandler().findMostRecentlyUsed();
		}

		return certs;
	}

	/**
	 * Ensures the EPF path can be written then creates or recovers the EPF
	 * 
	 * @param aPath
	 * @param aReferenceNumber
	 * @param anAuthorizationCode
	 * @param aPassword
	 * @param aPkiName
	 * 
	 * @throws ActivationException
	 * @throws Exception
	 */
	public void createOrRecover(String aPath, String aReferenceNumber, String anAuthorizationCode, String aPassword, String aPkiName) throws Exception {
		// On macOS backslashes become forward slashes, e.g. "profiles\\me.epf" becomes
		// "profiles/me.epf"; other platforms keep the path as given.
		String path = aPath;
		if (SDKUtils.IS_OS_MAC) {
			path = aPath.replace("\\", "/");
		}

		File file = new File(path);
		File parent = file.getParentFile();
		// Any exception while preparing the file is rethrown as NO_WRITE_ACCESS with the cause
		// attached. This includes a NullPointerException when the path has no parent folder.
		try {
			if (!parent.exists()) {
				// mkdir creates a single level and its result is ignored; if a higher folder is
				// missing, createNewFile then throws and lands in the catch below.
				parent.mkdir();
			}
			// createNewFile returns false when the file already exists, so reusing an existing
			// profile path only logs a warning and continues.
			if (!file.createNewFile()) {
				logger.warn("Error to create file {}", file.getAbsolutePath());
			}
		} catch (Exception e) {
			throw new ActivationException(ActivationException.NO_WRITE_ACCESS, e);
		}

		// Ensures the file is present before any PKI contact; otherwise NO_WRITE_ACCESS is thrown
		// without a cause.
		if (!file.exists()) {
			throw new ActivationException(ActivationException.NO_WRITE_ACCESS);
		}

		logger.debug("Generating EPF in destination {}", path);
		// The reference number, authorization code and password are wrapped in the toolkit's
		// secure buffer types used by the login below.
		SecureStringBuffer secureRefNum = new SecureStringBuffer(aReferenceNumber.toCharArray());
		AuthorizationCode secureAuthCode = new AuthorizationCode(new StringBuffer(anAuthorizationCode));
		SecureStringBuffer securePassword = new SecureStringBuffer(new StringBuffer(aPassword));

		User user = new User();

		// Connect to directory and manager
		PKIConnection pkiConnection = pki.getPKIConnectionByName(aPkiName);

		// The directory and manager transport come from the PKI connection looked up by aPkiName
		// and are attached to the user before login.
		LdapDirectory directory = pkiConnection.getDirectory();
		ManagerTransport transport = pkiConnection.getManager();
		user.setConnections(directory, transport);

		// The writer targets the prepared path, so credentials produced during login are written
		// into that file.
		CredentialWriter credentialWriter = new FilenameProfileWriter(path);
		user.setCredentialWriter(credentialWriter);

		// Login
		CredentialReader credentialReader = new CredentialCreatorOrRecoverer(secureRefNum, secureAuthCode);
		// A creator-or-recoverer reader creates new credentials or recovers existing ones from the
		// reference number and authorization code, protected by aPassword. The session is closed
		// right away because only the written profile is needed.
		user.login(credentialReader, securePassword);
		user.logout();

		// Execute eesp login
		if (SDKUtils.IS_OS_WIN) {
			// On Windows the new profile is also handed to the EESP login helper.
			EntrustUtils.execEESPLogin(path);
		}

		// The path is recorded as last used and added to the known list only when the file still
		// exists after login.
		if (file.exists()) {
			EntrustUtils.updateLastUsedEpf(path);
			EntrustUtils.updateKnownEpfList(path);
		}
	}

	/**
	 * Opens the EPF with the password and returns the subject DN of its signing certificate; the
	 * credentials are wiped and the device released after the DN is read.
	 */
	public String getDnFromEpf(String anEpfPath, String aPassword) throws SdkException {
		DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
		IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.EPF.getName());
		IDevice device = deviceFactory.createDevice(anEpfPath);
		SecureCredentials creds = new StringSecureCredentials(aPassword.toCharArray());
		IDigitalIdentity digitalIdentity = device.getDigitalIdentity(creds);
		String dn =  digitalIdentity.getSigningCertificate()
						.getSubjectDN()
						.getName();
		creds.wipe();
		device.release();
		return dn;
	}

	/**
	 * Same opening sequence as getDnFromEpf, but it wraps the signing certificate in a
	 * DeviceContent keyed by the path so that the SDK builds the CertInfo.
	 */
	public DeviceContent.CertInfo getCertInfoFromEpfPath(String anEpfPath, String aPassword) throws Exception {
		DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
		IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.EPF.getName());
		IDevice device = deviceFactory.createDevice(anEpfPath);
		SecureCredentials creds = new StringSecureCredentials(aPassword.toCharArray());
		IDigitalIdentity digitalIdentity = device.getDigitalIdentity(creds);
		DeviceContent dc = new DeviceContent(anEpfPath);
		dc.addCertificate(digitalIdentity.getSigningCertificate());
		// Index 0 is the single certificate added just above.
		DeviceContent.CertInfo certInfo = dc.getCerts().get(0);
		creds.wipe();
		device.release();
		return certInfo;
	}
}
