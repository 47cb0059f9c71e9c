/*
 * Produces a detached CMS signature of an input document and publishes it to an output location,
 * as either a CLI command or a daemon action. execute obtains a signing device from the registry
 * by type and name, and uses empty credentials or credentials loaded from a file. CMSSignature
 * writes the signature into a temporary work file. Only after signing finishes and the streams and
 * device are released is the work file published to out. The work file is deleted after publishing
 * or after a signing failure, and is also marked for deletion at JVM exit.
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
import com.zenritia.consigno.sdk.core.utils.CLIUtils;
import com.zenritia.consigno.sdk.provider.entrust.credentials.UALSecureCredentials;
import com.zenritia.consigno.sdk.signature.CMSSignature;
import com.zenritia.consigno.sdk.signature.SignatureType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "signcmsdetached", args = false, desc = "Produces a CMS detached signature of a document.")
@Daemon(uri = "consigno-signature", action = "signCMSDetached", exchangeType=Map.class)
public class SignCMSDetached implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

	private final static Logger logger = LoggerFactory
			.getLogger(SignCMSDetached.class);

	@Autowired
	CMSSignature cmsSignature;
	@Autowired
	DeviceFactoryRegistry deviceRegistryFactory;

	@CLIOption(name = "device", required = true)
	String device;
	@CLIOption(name = "devicetype", required = true)
	String deviceType;
	/**
	 * Holds a file path: when non-blank the file is read as UAL credentials, and when blank empty
	 * credentials are used.
	 */
	@CLIOption(name = "password")
	String password;
	@CLIOption(name = "in", required = true)
	String in;
	@CLIOption(name = "out", required = true)
	String out;

	@Override
	public ActionResponse execute() {
		File wrk = null;
		InputStream input = null;
		OutputStream output = null;
		IDevice actualDevice = null;
		try {
			// Signing writes to this temporary file rather than to out, so out is only touched
			// once a complete signature exists.
			wrk = File
					.createTempFile(
							"csa_tmp_output_" + this.getClass().getName(),
							".pdf");
			// Covers return paths that skip the explicit deleteQuietly calls, such as a device or
			// credential failure.
			wrk.deleteOnExit();
			input = CLIUtils.getInputStream(in);
			output = new FileOutputStream(wrk);
			IDeviceFactory deviceFactory = deviceRegistryFactory
					.getFactory(deviceType);
			// A device error is returned as-is. The outer finally still closes both streams, and
			// because actualDevice is still null no release is attempted.
			try {
				actualDevice = deviceFactory.createDevice(device);
			} catch (SdkException e) {
				logger.error("Error occured while creating device.", e);
				return new ActionResponse(e);
			}
			SecureCredentials creds = null;
			if (StringUtils.isBlank(password)) {
				creds = new NullSecureCredentials();
			} else {
				try {
					// Any failure opening or reading the credential file is reported as
					// UAL_CREATE_ERROR, and the finally below still releases the device.
					creds = new UALSecureCredentials(new FileInputStream(
							new File(password)));
				} catch (Exception e) {
					logger.error(
							"Error occured while creating ual from file {}.",
							password, e);
					return new ActionResponse(new SdkException(
							SdkError.UAL_CREATE_ERROR, e));
				}
			}
			// configure binds the input, the work-file output, the device and the credentials;
			// sign then writes the detached signature into the work file.
			cmsSignature.configure(input, output, actualDevice, creds);
			cmsSignature.sign(SignatureType.DETACHED);
		} catch (Exception e) {
			logger.error("Error occured while signing.", e);
			// The partial work file is discarded on failure, while the finally still closes the
			// streams and releases the device.
			FileUtils.deleteQuietly(wrk);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			// Once a device exists it is released on both success and failure; a release error is
			// only logged, so it cannot replace the signing result.
			if (actualDevice != null) {
				try {
					actualDevice.release();
				} catch (SdkException e) {
					logger.error("Problem while releasing device", e);
				}
			}
		}
		try {
			// The output stream was closed in the finally above, so the work file is complete
			// before it is copied to out.
			CLIUtils.publishResponse(wrk, out);
		} catch (Exception e) {
			logger.error("Error occured while copying work file to output "
					+ out, e);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			// Runs after publishing whether or not the copy succeeded.
			FileUtils.deleteQuietly(wrk);
		}
		return new ActionResponse(0, "OK");
	}

	/**
	 * The daemon key is deviceType in camel case, while the CLI option is devicetype. device,
	 * deviceType, in and out use getRequiredProperty; password uses getProperty, and a null or
	 * blank value leads to NullSecureCredentials.
	 */
	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		device = (String)DaemonUtils.getRequiredProperty(anInput, "device");
		deviceType = (String)DaemonUtils.getRequiredProperty(anInput, "deviceType");
		password = (String)DaemonUtils.getProperty(anInput, "password");
		in = (String)DaemonUtils.getRequiredProperty(anInput, "in");
		out = (String)DaemonUtils.getRequiredProperty(anInput, "out");
		return execute();
	}

}
