/*
 * Signs caller data and returns the signature Base64-encoded with 201. The request type selects
 * enveloped CMS, detached CMS or raw PKCS#1 v1.5. A non-blank password makes deviceId an EPF file
 * path; otherwise deviceId is treated as a CAPI identity for SignatureService. A successful
 * signature records a SIGNATURE_WEB usage event. Any exception thrown while signing becomes 400
 * with its message, and providers are reset in every case.
 */
package com.zenritia.certifio.manager.controllers;

import com.entrust.toolkit.security.provider.Initializer;
import com.zenritia.certifio.manager.entities.BaseResponse;
import com.zenritia.certifio.manager.entities.SignatureRequest;
import com.zenritia.certifio.manager.entities.SignatureType;
import com.zenritia.certifio.manager.services.EventRecorder;
import com.zenritia.certifio.manager.services.SignatureService;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for signing requests.
 */
@RestController
@RequestMapping(path = "/api/v1/signatures")
public class SignatureController
{
	private static Logger logger = LoggerFactory.getLogger(SignatureController.class);
	
	private final SignatureService signatureService;
	private final EventRecorder eventRecorder;
	
	@Autowired
	public SignatureController( final SignatureService aSignatureService, final EventRecorder anEventRecorder )
	{
		this.signatureService = aSignatureService;
		this.eventRecorder = anEventRecorder;
	}
	
	/**
	 * Event recording runs after the try block, so an exception there is not turned into a 400,
	 * and it happens only once a signature exists.
	 */
	@PostMapping
    public ResponseEntity<BaseResponse<String>> sign( @RequestBody final SignatureRequest aRequest, final HttpServletRequest aHttpRequest )
    {
		byte[] sig;
		try {
			switch (SignatureType.fromName(aRequest.getType())) {
			case ENVELOPED:
				sig = handleSignatureRequest(aRequest, true);
				break;
			case DETACHED:
				sig = handleSignatureRequest(aRequest, false);
				break;
			case PKCS1_5:
				sig = handlePKCS15SignatureRequest(aRequest);				
				break;
			default:
				return new ResponseEntity<>(
					new BaseResponse<>(1, "Unsupported signature type: " + aRequest.getType()),
					HttpStatus.BAD_REQUEST
				);
			}
		} catch( Exception e ) {
			logger.error( "sign", e );
    		return new ResponseEntity<>( new BaseResponse<>( 1, e.getMessage() ), HttpStatus.BAD_REQUEST );
		} finally {
			Initializer.getInstance().setProviders( 4 );
		}
		
        UsageDataEvent event = this.eventRecorder.buildEvent( aHttpRequest, UsageDataEventType.SIGNATURE_WEB );
        this.eventRecorder.recordEvent( event );    		
		return new ResponseEntity<>(new BaseResponse<>(Base64.encodeBase64String(sig)), HttpStatus.CREATED);
    }

	/**
	 * Base64 decoding applies only when the data uses the Base64 alphabet and hasToBeDecoded is
	 * set. Data that looks like Base64 but is not flagged stays as default-charset bytes, and
	 * other text is encoded as UTF-8. For example, plain text "abc" passes the Base64 check and so
	 * is decoded only when flagged, while "hi!" fails it and is signed as UTF-8.
	 */
	private byte[] handleSignatureRequest( final SignatureRequest aRequest, final boolean isEnveloped ) throws Exception
	{
		byte[] data = aRequest.getData().getBytes(); 
		
		// Decode base 64 data only if necessary.			
		boolean isBase64 = Base64.isBase64( data );
		if ( isBase64 )
		{	
			if ( aRequest.hasToBeDecoded() )
			{				
				data = Base64.decodeBase64( aRequest.getData() );
			}
		}
		else
		{
			data = aRequest.getData().getBytes( StandardCharsets.UTF_8 );
		}
		
		if ( StringUtils.isNotBlank( aRequest.getPassword() ) )
		{
			return signWithEpf( aRequest.getDeviceId(), aRequest.getPassword(), data, isEnveloped, aRequest.doesIncludeCRLs() );
		}
		else
		{
			return signWithMSCapiIdentity( aRequest.getDeviceId(), data, isEnveloped, aRequest.doesIncludeCRLs() );
		}					
	}
	
	/**
	 * The data is always Base64-decoded here, without checking it first. The EPF path signs the
	 * whole encoded DigestInfo with NoneWithRSA. On the CAPI path, malformed data makes the
	 * DigestInfo parse throw, which sign turns into 400.
	 */
	private byte[] handlePKCS15SignatureRequest( final SignatureRequest aRequest ) throws Exception
	{
		// Data is an encoded DigestInfo; MSCAPI signs only the embedded digest.
		byte[] data = Base64.decodeBase64( aRequest.getData() );
		if ( StringUtils.isNotBlank( aRequest.getPassword() ) )
		{
			return rawSignWithEpf( aRequest.getDeviceId(), aRequest.getPassword(), data, "NoneWithRSA" );
		}
		else
		{	
			DigestInfo di = DigestInfo.getInstance( data );
			return rawSignWithMSCapiIdentity( aRequest.getDeviceId(), di.getDigest(), "NoneWithRSA" );
		}		
	}
	
	/**
	 * Chooses enveloped or detached signing for a CAPI identity; the includeCRLs flag is passed
	 * through unchanged.
	 */
	private byte[] signWithMSCapiIdentity( final String aMSCapiIdentity, final byte[] data, final boolean isEnveloped, final boolean includeCRLs ) throws Exception
	{
		if ( isEnveloped )
		{
			return this.signatureService.signEnveloped( aMSCapiIdentity, data, includeCRLs );
		}
		else
		{
			return this.signatureService.signDetached( aMSCapiIdentity, data, includeCRLs );
		}					
	}
	
	/**
	 * EPF counterpart of signWithMSCapiIdentity: the file path and password are passed to the
	 * service together with the data.
	 */
	private byte[] signWithEpf( final String epfFilePath, final String password, final byte[] data, final boolean isEnveloped, final boolean includeCRLs ) throws Exception
	{
		if ( isEnveloped )
		{
			return this.signatureService.signEnveloped( epfFilePath, password, data, includeCRLs );
		}
		else
		{
			return this.signatureService.signDetached( epfFilePath, password, data, includeCRLs );
		}					
	}
	
	private byte[] rawSignWithMSCapiIdentity( final String aMSCapiIdentity, final byte[] data, final String anAlgo ) throws Exception
	{
		return this.signatureService.signRaw( aMSCapiIdentity, data, anAlgo );
	}
	
	private byte[] rawSignWithEpf( final String epfFilePath, final String password, final byte[] data, final String anAlgo ) throws Exception
	{
		return this.signatureService.signRaw( epfFilePath, password, data, anAlgo );
	}
}
