/*
 * Exposes certificate endpoints that list all, EPF-only or isCapi-style certificates, read
 * certificate info from an EPF file, create or recover an EPF, and launch the external EESP login
 * tool. Each endpoint delegates to CertificatesService or EntrustUtils and wraps the result in
 * BaseResponse. Failures without a specific mapping become code 1 with the exception message and
 * HTTP 500. The endpoints that go through the Entrust toolkit reset providers in a finally block,
 * so the reset happens whatever the outcome; the three listing endpoints do not.
 */
package com.zenritia.certifio.manager.controllers;

import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.security.provider.Initializer;
import com.zenritia.certifio.manager.entities.BaseResponse;
import com.zenritia.certifio.manager.entities.Certificate;
import com.zenritia.certifio.manager.entities.CreateOrRecoverCertificateRequest;
import com.zenritia.certifio.manager.entities.DeviceType;
import com.zenritia.certifio.manager.entities.GetCertificateInfoRequest;
import com.zenritia.certifio.manager.exceptions.ActivationException;
import com.zenritia.certifio.manager.services.CertificatesService;
import com.zenritia.certifio.manager.services.EventRecorder;
import com.zenritia.certifio.manager.utils.EntrustUtils;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.sdk.core.SDKUtils;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;

import java.math.BigInteger;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/certs")
public class CertificatesController
{
    private static final Logger logger = LoggerFactory.getLogger( CertificatesController.class );
    private final CertificatesService certsService;
    private final EventRecorder eventRecorder;

    @Autowired
    public CertificatesController( final CertificatesService aCertsService, final EventRecorder anEventRecorder )
    {
        this.certsService = aCertsService;
        this.eventRecorder = anEventRecorder;
    }
    
    /**
     * POST on the base path returns whatever list the service builds. Any exception is logged, and
     * its message is sent back with code 1 and HTTP 500.
     */
    @PostMapping
    @ResponseBody
    public ResponseEntity<BaseResponse<List<Certificate>>> getCertificates()
    {
    	try {
    		List<Certificate> certs = this.certsService.getCertificates();
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( certs ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "getCertificates", e );
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Same shape as getCertificates, but limited to the list of EPF certificates.
     */
    @PostMapping( "/epf" )
    @ResponseBody
    public ResponseEntity<BaseResponse<List<Certificate>>> getEpfCertificates()
    {
    	try {
    		List<Certificate> certs = this.certsService.getEpfCertificates();
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( certs ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "getEpfCertificates", e );
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Same shape as getCertificates, but returns the service's getMscapiCertificates list.
     */
    @PostMapping( "/mscapi" )
    @ResponseBody
    public ResponseEntity<BaseResponse<List<Certificate>>> getMscapiCertificates()
    {
    	try {
    		List<Certificate> certs = this.certsService.getMscapiCertificates();
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( certs ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "getMscapiCertificates", e );
    		return new ResponseEntity<>( new BaseResponse<List<Certificate>>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	}
    }
    
    /**
     * Builds a Certificate tagged with the EPF type name and the given path from the info read
     * with the password. The request is bean-validated before this runs.
     */
    @PostMapping( "/epf/cert" )
    @ResponseBody
    public ResponseEntity<BaseResponse<Certificate>> getCertificateFromEpfPath( @RequestBody @Valid final GetCertificateInfoRequest aRequest )
    {
    	try {
    		DeviceContent.CertInfo certInfo = this.certsService.getCertInfoFromEpfPath( aRequest.getEpfPath(), aRequest.getPassword() );
    		Certificate c = new Certificate(DeviceType.EPF.getName(), aRequest.getEpfPath(), certInfo ); 
    		return new ResponseEntity<>( new BaseResponse<Certificate>( c ), HttpStatus.OK );
    	} catch( Exception e ) {
    		logger.error( "getCertificateFromEpfPath", e );
    		// Specific failures report the root cause's message: a bad password gives 401 and
    		// UserFatalException gives 400, each carrying the same code in the body. Other
    		// failures report the outer exception's message with code 1 and HTTP 500.
    		Throwable rootCause = ExceptionUtils.getRootCause( e );
    		if ( rootCause instanceof UserBadPasswordException )
    		{
    			return new ResponseEntity<>( new BaseResponse<>( 401, rootCause.getMessage() ), HttpStatus.UNAUTHORIZED );
    		}
    		else if ( rootCause instanceof UserFatalException )
    		{
    			return new ResponseEntity<>( new BaseResponse<>( 400, rootCause.getMessage() ), HttpStatus.BAD_REQUEST );
    		}
    		else
    		{    		
    			return new ResponseEntity<>( new BaseResponse<Certificate>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    		}
    	} finally {
    		Initializer.getInstance().setProviders( 4 );
    	}
    }

    /**
     * Both /create and /recover call the same service method with path, reference number,
     * authorization code, password and PKI name. The body is not bean-validated here. Success
     * returns 200 with no body.
     */
    @PostMapping( { "/create", "/recover" } )
    public ResponseEntity<BaseResponse<String>> createOrRecover( final HttpServletRequest anHttpRequest, @RequestBody final CreateOrRecoverCertificateRequest aRequest )
    {
    	try {
    		this.certsService.createOrRecover( aRequest.getPath(), aRequest.getReferenceNumber(), aRequest.getAuthorizationCode(), aRequest.getPassword(), aRequest.getPkiName() );
            // The ACTIVATION_RECUP_EPF usage event is recorded only once the service call has
            // returned without throwing.
            UsageDataEvent event = this.eventRecorder.buildEvent( anHttpRequest, UsageDataEventType.ACTIVATION_RECUP_EPF );
            this.eventRecorder.recordEvent( event );
    		return new ResponseEntity<>( HttpStatus.OK );
    	} catch( ActivationException ae ) {
    		logger.error( "createOrRecover", ae );
    		return new ResponseEntity<>( new BaseResponse<>( 403, ae.getReason() ), HttpStatus.FORBIDDEN );
    	} catch( Exception e ) {
    		logger.error( "createOrRecover", e );
    		
    		// Entrust error code for an invalid activation code
    		BigInteger errorCode = EntrustUtils.getErrorCode( e );
    		// The code is null-guarded. Only -1686 maps to 400; any other code, or none, falls
    		// through to 500 with the exception message.
    		if ( errorCode != null && errorCode.equals( BigInteger.valueOf( -1686L ) ) )
    		{  	
	    		return new ResponseEntity<>( new BaseResponse<String>( 400, "Invalid Activation Code" ), HttpStatus.BAD_REQUEST );
    		}
    		else
    		{    			
	    		return new ResponseEntity<>( new BaseResponse<String>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    		}
    	} finally {
    		Initializer.getInstance().setProviders( 4 );
    	}
    }
    
    /**
     * The body is the raw path string. The tool is launched only when SDKUtils.IS_OS_WIN is set;
     * on other systems the endpoint still answers 200 without doing anything.
     */
    @PostMapping( "/login" )
	public ResponseEntity<BaseResponse<String>> openEESPLogin( @RequestBody final String aPath )
    {
    	try {
    		if ( SDKUtils.IS_OS_WIN )
    		{
    			EntrustUtils.execEESPLogin( aPath );
    		}
    		return new ResponseEntity<>( HttpStatus.OK );
    	} catch ( Exception e ) {
    		logger.error( "openEESPLogin", e );
    		return new ResponseEntity<BaseResponse<String>>( new BaseResponse<String>( 1, e.getMessage() ), HttpStatus.INTERNAL_SERVER_ERROR );
    	} finally {
    		Initializer.getInstance().setProviders( 4 );
    	}
	}
}
