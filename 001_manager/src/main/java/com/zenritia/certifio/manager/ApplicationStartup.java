/*
 * Runs one step once the Spring Boot application is fully ready: it asks the version service to
 * show its update dialog, passing false.
 */
package com.zenritia.certifio.manager;

import com.zenritia.certifio.manager.services.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Perform special operations after this application's start up. 
 */
@Component
@Order(1)
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent>
{
	@Autowired
	private VersionService versionService;
	
	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		versionService.showUpdateDialog(false);
	}
}
