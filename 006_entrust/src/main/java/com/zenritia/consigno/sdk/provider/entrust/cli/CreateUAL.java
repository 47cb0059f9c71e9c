/*
 * Command-line action that writes UAL credentials to the file named by the required out option,
 * using UAL.create to prompt for the secret and close the stream.
 */
package com.zenritia.consigno.sdk.provider.entrust.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.provider.entrust.credentials.UAL;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CLI(name = "createual", args = false, desc = "Create UAL credentials.")
public class CreateUAL implements ICLIExecutable {

	private static final Logger logger = LoggerFactory.getLogger(CreateUAL.class);
	
	@CLIOption(name = "out", required = true)
	String out;
	
	@Override
	public ActionResponse execute() {
		// Every failure, including a file that cannot be opened, is caught here, logged and
		// returned as a UAL_CREATE_ERROR response instead of being thrown; success returns code 0
		// with OK.
		try {
			UAL.create(new FileOutputStream(new File (out)));
		} catch (Exception e) {
			logger.error("Error occured while creating UAL", e);
			return new ActionResponse(new SdkException(SdkError.UAL_CREATE_ERROR, e));
		}
		return new ActionResponse(0, "OK");
	}
}
