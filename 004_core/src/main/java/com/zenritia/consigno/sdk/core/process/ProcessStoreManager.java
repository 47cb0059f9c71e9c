/*
 * Periodically deletes every file in the process store folder, subfolders included, whose last
 * modification is older than the configured lifespan.
 */
package com.zenritia.consigno.sdk.core.process;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ProcessStoreManager {

	private final ProcessConfiguration config;

    @Autowired
    public ProcessStoreManager(ProcessConfiguration aConfiguration) {
        config = aConfiguration;
    }

	// Every 15 minutes
	@Scheduled(cron = "${crontask.delete.expired.external.signature.processes:0 */15 * * * *}")
	public void deleteExpiredExternalSignatureProcesses() {
		int maxLifespan = config.getProcessStoreMaxLifeSpanInHours();
		Calendar calendar = Calendar.getInstance();
		// Example: with the default 24 hours the cutoff is exactly one day before now, and
		// AgeFileFilter accepts files not modified after that moment.
		calendar.add(Calendar.HOUR_OF_DAY, -maxLifespan);
		Date cutoffDate = calendar.getTime();

		File fileStore = config.getProcessStoreFileStore();
        // The run is skipped when the folder is missing or is not a directory, instead of failing.
        if (fileStore == null || !fileStore.exists() || !fileStore.isDirectory()) {
			return;
        }
		// TrueFileFilter makes the walk enter all subdirectories; only files are returned, and a
		// failed delete is ignored until the next run picks the file up again.
		Iterator<File> filesToDelete = FileUtils.iterateFiles(fileStore, new AgeFileFilter(cutoffDate),
				TrueFileFilter.TRUE);
		while (filesToDelete.hasNext()) {
			filesToDelete.next().delete();
		}
	}

}
