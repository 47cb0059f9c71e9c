/*
 * Turns each usage-data event into a signed one when the EventSigner holds a key. The event's JSON
 * becomes the payload of an HS256 JWS, which is signed with the shared key. The result is returned
 * as a SignedDataEvent carrying the compact serialization. Without a key, the event passes through
 * unchanged.
 */
package com.zenritia.consigno.sdk.core.events;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventListener;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public class SignatureEventListener implements UsageDataEventListener {

    private final EventSigner signer;

    public SignatureEventListener(final EventSigner anEventSigner) {
        signer = anEventSigner;
    }

    @Override
    public UsageDataEvent onEvent(UsageDataEvent anEvent) throws SdkException {

        // With no shared key, signing is skipped and the same event object is returned.
        if (!signer.isOn()) {
            return anEvent;
        }

        JWSObject jws;
        try {
            jws = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(anEvent.toJsonString()));
            // The HS256 header must match an algorithm that MACSigner supports, otherwise sign
            // throws JOSEException.
            jws.sign(signer);
            // serialize yields the compact header.payload.signature form, with each part
            // Base64URL-encoded.
            return new SignedDataEvent(jws.serialize());
        } catch (ApiException e) {
            // JSON conversion and signing failures both become SdkException with INTERNAL_ERROR,
            // through fromException.
            throw SdkException.fromException(e);
        } catch (JOSEException e) {
            throw SdkException.fromException(e);
        }
    }
}
