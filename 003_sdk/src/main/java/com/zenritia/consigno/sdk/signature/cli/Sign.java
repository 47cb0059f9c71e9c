/*
 * Signs Base64-encoded data with a device and returns the signature, reachable both as the "sign"
 * command-line action and as a daemon action. The option fields are filled either by command-line
 * parsing or by handleInput from a request map, and execute then reads them. execute picks a
 * device factory by type, creates the device, builds credentials, configures the injected
 * RawSignature, signs, and Base64-encodes the result. The device is released once signing ends or
 * fails.
 */
package com.zenritia.consigno.sdk.signature.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.credentials.NullSecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.provider.entrust.credentials.UALSecureCredentials;
import com.zenritia.consigno.sdk.signature.RawSignature;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "sign", args = false, desc = "Signs a prepared PDF signature.")
@Daemon(uri = "consigno-signature", action = "sign", exchangeType=Map.class)
public class Sign implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
	private final static Logger logger = LoggerFactory.getLogger(Sign.class);

	private final DeviceFactoryRegistry deviceRegistryFactory;
	
	/**
	 * Injected signer; configure must be called with data, device, credentials and algorithm
	 * before sign.
	 */
	private final RawSignature rawSignature;
	
	@CLIOption(name = "in", required = true)
	private String in;
	@CLIOption(name = "device", required = true)
	private String device;
	@CLIOption(name = "devicetype", required = true)
	private String deviceType;
	/**
	 * Optional; when not blank its value is opened as a file path to read UAL credentials, not
	 * used as a literal secret.
	 */
	@CLIOption(name = "password")
	private String password;
	@CLIOption(name = "algorithm", required = true)
	private String algorithm;
	
	@Autowired
	public Sign(DeviceFactoryRegistry aDeviceFactoryRegistry, RawSignature aRawSignature) {
		deviceRegistryFactory = aDeviceFactoryRegistry;
		rawSignature = aRawSignature;
	}

	@Override
	public ActionResponse execute() {
		// Declared outside the try so the signing block and its finally can use them.
		byte[] dataToSign = null;
		IDevice actualDevice = null;
		SecureCredentials credentials = null;
		 try {
			 // in is Base64 text; for example "AQID" decodes to the three bytes 1, 2, 3.
			 dataToSign = Base64.decodeBase64(in);
			 IDeviceFactory deviceFactory = deviceRegistryFactory.getFactory(deviceType);
		     try {
		    	 actualDevice = deviceFactory.createDevice(device);
		     } catch (SdkException e) {
				 logger.error("An error occurred while creating device.", e);
				 return new ActionResponse(e);					 
		     }
		     if(!StringUtils.isBlank(password)) {
		    	 try {
		    		 credentials = new UALSecureCredentials(new FileInputStream(new File(password)));
		    	} catch (Exception e) {
		    		logger.error("An error occurred while creating ual from file {}.", password, e);
		    		ActionResponse response = new ActionResponse(new SdkException(SdkError.UAL_CREATE_ERROR, e));
		    		// The device already exists and this early return skips the later finally, so
		    		// it is released here.
		    		release(actualDevice);
		    		return response;
		    	}
		     } else { 
		    	 credentials = new NullSecureCredentials();
		     }
		} catch (Exception e) {
			logger.error("An error occurred while accessing the signature arguments.", e);
			return new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS));
		}
		
		try {
			rawSignature.configure(dataToSign, actualDevice, credentials, algorithm);
			byte[] result = rawSignature.sign();
			String signature = Base64.encodeBase64String(result);
			// Status 0 with "OK" marks success, and the Base64 signature is the payload.
			return new ActionResponse(0, "OK", signature);
		} catch (Exception e) {
			logger.error("An error occurred while signing the data provided.", e);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			release(actualDevice);
		}
	}

	/**
	 * Release errors are only logged, so they never replace the response already chosen.
	 */
	private void release(IDevice aDevice) {
		if (aDevice != null) {
			try {
				aDevice.release();
			} catch (SdkException e) {
				logger.error("Problem while releasing device", e);
			}
		}
	}
	
	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		in = (String)DaemonUtils.getRequiredProperty(anInput, "in");
		device = (String)DaemonUtils.getRequiredProperty(anInput, "device");
		deviceType = (String)DaemonUtils.getRequiredProperty(anInput, "devicetype");
		// Read directly rather than as required, so a missing key leaves null and execute falls
		// back to NullSecureCredentials.
		password = (String)anInput.get("password");
		algorithm = (String)DaemonUtils.getRequiredProperty(anInput, "algorithm");
		return execute();
	}
}
