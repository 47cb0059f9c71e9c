/*
 * Serves the application descriptor, but only to request origins that ApplicationProperties
 * allows. It also reports whether the EESP executable exists at the location EntrustUtils gives
 * for it.
 */
package com.zenritia.certifio.manager.controllers;

import com.zenritia.certifio.manager.config.ApplicationProperties;
import com.zenritia.certifio.manager.entities.ApplicationDescriptor;
import com.zenritia.certifio.manager.utils.EntrustUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1")
public class MainController
{
	private static final Logger logger = LoggerFactory.getLogger( MainController.class );

	private final ApplicationProperties props;

	@Autowired
	public MainController( final ApplicationProperties aProperties )
	{
		this.props = aProperties;
	}

	/**
	 * A GET on /api/v1 first asks the properties whether the request's origin is allowed. A
	 * rejected origin gets 401 with no body; an allowed one gets the descriptor with 200.
	 */
	@GetMapping
	public ResponseEntity<ApplicationDescriptor> descriptor( final HttpServletRequest aRequest ) throws Exception
	{
		if ( !this.props.isAllowedOrigin( aRequest ) )
		{
			return new ResponseEntity<>( HttpStatus.UNAUTHORIZED );
		}

		return new ResponseEntity<>( this.props.getAppDescriptor(), HttpStatus.OK );
	}

	/**
	 * Returns 200 only when a file exists at the reported location. A missing file and any
	 * exception both give 404; the exception is also logged.
	 */
	@PostMapping("/eesp/check")
	public ResponseEntity<Void> checkEESPInstalled( final HttpServletRequest aRequest) throws Exception
	{
		try
		{
			String EESPExeLoc = EntrustUtils.getEESPExe();
			File EESPExe = new File(EESPExeLoc);
			if (EESPExe.exists()){
				return new ResponseEntity<>(HttpStatus.OK);
			}
		}
		catch (Exception e){
			logger.error("An error occurred while checking if EESP is available or not.", e);
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}

}
