/*
 * Exposes file-system pickers for an EPF file, any file or a directory, plus a lookup of the
 * default directory, all delegated to FileSystemService. Each picker takes an optional parent
 * parameter that is passed straight through. Every endpoint returns its result in a BaseResponse
 * with 200. On any exception it returns code 1, the exception message and HTTP 500.
 */
package com.zenritia.certifio.manager.controllers;

import com.zenritia.certifio.manager.entities.BaseResponse;
import com.zenritia.certifio.manager.entities.Certificate;
import com.zenritia.certifio.manager.entities.DeviceType;
import com.zenritia.certifio.manager.services.FileSystemService;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/filesystem")
public class FileSystemController {
	private static Logger logger = LoggerFactory.getLogger(FileSystemController.class);

    private final FileSystemService fileSystemService;
    
    @Autowired
    public FileSystemController( final FileSystemService aFileSystemService) {
    	this.fileSystemService = aFileSystemService;
    }
    
    /**
     * A null or blank path still gives 200, but with a null certificate. Otherwise the Certificate
     * is built from the EPF type and a File for the chosen path.
     */
    @PostMapping( "/epf" )
    @ResponseBody
    public ResponseEntity<BaseResponse<Certificate>> chooseEpf( @RequestParam(value = "parent", required = false) final String aParent )
    {
    	try {
    		String path = this.fileSystemService.chooseEpf( aParent );
    		Certificate cert = null;
    		if ( StringUtils.isNotBlank( path ) )
    		{    			
    			cert = new Certificate(DeviceType.EPF, new File( path ));
    		}
    		return new ResponseEntity<>( new BaseResponse<Certificate>( cert ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "chooseEpf", e );
    		return new ResponseEntity<>( new BaseResponse<Certificate>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Unlike chooseEpf, the path is returned as-is, with no blank check, so a null or empty path
     * still goes back with 200.
     */
    @PostMapping( "/file" )
    @ResponseBody
    public ResponseEntity<BaseResponse<String>> chooseFile( @RequestParam(value = "parent", required = false) final String aParent )
    {
    	try {
    		String path = this.fileSystemService.chooseFile( aParent );
    		return new ResponseEntity<>( new BaseResponse<String>( path ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "chooseFile", e );
    		return new ResponseEntity<>( new BaseResponse<String>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Takes no parameter and returns the service's default directory path.
     */
    @PostMapping( "/default" )
    @ResponseBody
    public ResponseEntity<BaseResponse<String>> getDefaultPath()
    {
    	try {
    		String path = this.fileSystemService.getDefaultDirectory();
    		return new ResponseEntity<>( new BaseResponse<String>( path ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "getDefaultPath", e );
    		return new ResponseEntity<>( new BaseResponse<String>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Same shape as chooseFile, but returns the directory chosen by the service.
     */
    @PostMapping("/dir")
	@ResponseBody
	public ResponseEntity<BaseResponse<String>> chooseDirectory( @RequestParam(value = "parent", required = false) final String aParent )
    {
    	try {
    		String path = this.fileSystemService.chooseDirectory( aParent );
    		return new ResponseEntity<>( new BaseResponse<String>( path ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "chooseDirectory", e );
    		return new ResponseEntity<>( new BaseResponse<String>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
}
