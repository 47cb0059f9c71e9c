/*
 * Handles login by proof of key possession. The request's data is signed as an enveloped CMS
 * structure, using either a certificate flagged isCapi or an EPF file unlocked by the request
 * password. That signature is then validated, and it is returned Base64-encoded together with the
 * certificate. Signing failures are mapped by root cause to bare HTTP statuses. The second try
 * block needs the signature bytes produced by the first, so the two steps must stay in this order.
 */
package com.zenritia.certifio.manager.controllers;

import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.security.provider.Initializer;
import com.zenritia.certifio.manager.entities.BaseResponse;
import com.zenritia.certifio.manager.entities.LoginRequest;
import com.zenritia.certifio.manager.entities.LoginResponse;
import com.zenritia.certifio.manager.services.CertificatesService;
import com.zenritia.certifio.manager.services.SignatureService;
import com.zenritia.consigno.sdk.signature.Result;
import com.zenritia.consigno.sdk.signature.SignatureResult;

import java.nio.charset.StandardCharsets;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/auth")
public class AuthController
{
	private static final Logger log = LoggerFactory.getLogger( AuthController.class );
	
	private final SignatureService signatureService;
	private final CertificatesService certService;
	
	public AuthController( final SignatureService signatureService, final CertificatesService certService )
	{
		this.signatureService = signatureService;
		this.certService = certService;
	}
	
	/**
	 * The response starts from the request's certificate and, on the EPF path, gains the DN read
	 * from the EPF.
	 */
	@PostMapping
	public ResponseEntity<BaseResponse<LoginResponse>> login( @RequestBody @Valid final LoginRequest aRequest, final HttpServletRequest aHttpRequest ) throws Exception
	{	
		LoginResponse resp = new LoginResponse();
		resp.setCert( aRequest.getCert() );
		
		byte[] signEnveloped;
		try {
			// The isCapi path needs no password. The EPF path opens the file with the password
			// twice, once to read the DN and once to sign.
			if ( aRequest.getCert().isCapi() )
			{
				signEnveloped = this.signatureService.signEnveloped( aRequest.getCert().getDeviceId(), aRequest.getData().getBytes( StandardCharsets.UTF_8 ), false );
			}
			else
			{	
				String dnFromEpf = this.certService.getDnFromEpf( aRequest.getCert().getDeviceId(), aRequest.getPassword() );
				signEnveloped = this.signatureService.signEnveloped( aRequest.getCert().getDeviceId(), aRequest.getPassword(), aRequest.getData().getBytes( StandardCharsets.UTF_8 ), false );
				resp.getCert().setDn( dnFromEpf );
			}		
		} catch( Exception e ) {
			// Only the root cause is inspected: an unrecoverable key gives 204, an expired
			// certificate 422 and a bad password 401. Anything else is rethrown as the root cause
			// when that is an Exception, or else as the original exception.
			Throwable rootCause = ExceptionUtils.getRootCause( e );
			if ( rootCause instanceof UnrecoverableKeyException )
			{
				return new ResponseEntity<>( HttpStatus.NO_CONTENT );			
			}
			else if ( rootCause instanceof CertificateExpiredException )
			{
				return new ResponseEntity<>( HttpStatus.UNPROCESSABLE_ENTITY );
			}
			else if ( rootCause instanceof UserBadPasswordException )
			{
				return new ResponseEntity<>( HttpStatus.UNAUTHORIZED );
			}
			else
			{
				throw rootCause instanceof Exception ? (Exception) rootCause : e;
			}
		} finally {
			// Runs after success and after every early return from the catch block, so provider
			// setup is always restored before validation starts.
			Initializer.getInstance().setProviders(4);
		}
		
		try {
			// A FAILURE result yields 403. An exception thrown while validating is only logged, so
			// the signature is still returned with 200.
			SignatureResult validateEnveloped = signatureService.validateEnveloped( signEnveloped );
			if ( validateEnveloped.getResult().equals( Result.FAILURE ) )
			{
				return new ResponseEntity<>( HttpStatus.FORBIDDEN );
			}
		} catch( Exception e ) {
			log.error( "Error while validating cms signature.", e );
		}
		
		resp.setSignedData( Base64.encodeBase64String( signEnveloped ) );
		
		return new ResponseEntity<>( new BaseResponse<>( resp ), HttpStatus.OK );
	}
	
}
