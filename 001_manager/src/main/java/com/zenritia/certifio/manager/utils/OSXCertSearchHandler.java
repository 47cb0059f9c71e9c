/*
 * Builds a list of EPF certificates from a plain-text list file at
 * SystemConstants.MAC_CONSIGNO_EPF_LIST, which holds one file path per line.
 */
package com.zenritia.certifio.manager.utils;

import com.zenritia.certifio.manager.config.SystemConstants;
import com.zenritia.certifio.manager.entities.Certificate;
import com.zenritia.certifio.manager.entities.DeviceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSXCertSearchHandler {

	private static final Logger logger = LoggerFactory.getLogger(OSXCertSearchHandler.class);

	public List<Certificate> findMostRecentlyUsed() {

		File epfFileList = new File(SystemConstants.MAC_CONSIGNO_EPF_LIST);
		// With no list file there is nothing to read, so an empty list is returned.
		if (!epfFileList.exists()) {
			return new ArrayList<>();
		}

		List<Certificate> certs = new ArrayList<>();

		try (FileReader fr = new FileReader(epfFileList); BufferedReader br = new BufferedReader(fr)) {

			String line = null;
			// Blank lines and paths to files that no longer exist are skipped. Repeats are dropped
			// by Certificate equality, so first occurrences keep their order.
			while ((line = br.readLine()) != null) {
				if (StringUtils.isBlank(line)) {
					continue;
				}

				File file = new File(line);
				if (!file.exists()) {
					continue;
				}

				Certificate cert = new Certificate(DeviceType.EPF, file);

				if (!certs.contains(cert)) {
					certs.add(cert);
				}
			}
		} catch (IOException e) {
			// On a read error, the certificates gathered before the failure are still returned.
			logger.error("An error occurred while readding EPF certificate list", e);
		}

		return certs;
	}
}
