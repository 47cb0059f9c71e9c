package com.zenritia.certifio.manager.controllers;

import com.entrust.toolkit.security.provider.Initializer;
import com.zenritia.certifio.manager.entities.BaseResponse;
import com.zenritia.certifio.manager.entities.TokenActivationRequest;
import com.zenritia.certifio.manager.entities.TokenInitRequest;
import com.zenritia.certifio.manager.exceptions.TokenException;
import com.zenritia.certifio.manager.services.EventRecorder;
import com.zenritia.certifio.manager.services.TokenService;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/token")
public class TokenController {
    private final static Logger logger = LoggerFactory.getLogger(TokenController.class);

    @Autowired
    private TokenService tokenService;

    @Autowired
    private EventRecorder eventRecorder;

    /**
     * Activate the token with the content provided in argument.
     * @param anHttpRequest the current HttpRequest
     * @param aTokenActivationReq The object containing all parameters to activate the token: the PKI, PIN, reference number and authentication code.
     * @return The HTTP response containing proper status code.
     */
    @PostMapping(path="/activate")
    public ResponseEntity<BaseResponse<String>> activateTokenCertificate(final HttpServletRequest anHttpRequest, @RequestBody @Valid final TokenActivationRequest aTokenActivationReq) {
        // After every request, successful or failed, the finally block calls setProviders(4) on
        // the toolkit Initializer, so the service call cannot leave it in another state.
        try {
            tokenService.internalActivateTokenCertificate(aTokenActivationReq.getPkiName(), aTokenActivationReq.getPin(), aTokenActivationReq.getRefNumber(), aTokenActivationReq.getAuthCode());
            // The usage event is built and recorded only after activation succeeds; a
            // TokenException skips it.
            final UsageDataEvent event = eventRecorder.buildEvent(anHttpRequest, UsageDataEventType.ACTIVATION_RECUP_TOKEN);
            eventRecorder.recordEvent(event);
            // A successful activation returns an empty body with status OK.
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (TokenException e) {
            logger.error("activateTokenCertificate", e);
            // Only TokenException is caught here; any other runtime exception still passes through
            // the finally block and then propagates.
            return new ResponseEntity<>(new BaseResponse<>(1, e.getReason()), HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            // Runs on every exit path, including an exception that is not caught.
            Initializer.getInstance().setProviders(4);
        }
    }

    /**
     * Initializes (formats) the token.
     * @param aTokenInitReq The object containing all parameters to proceed with the token initialization: the PKI, PIN and session ID.
     * @return The HTTP response containing proper status code.
     */
    @PostMapping(path="/init")
    public ResponseEntity<BaseResponse<Void>> initToken(@RequestBody @Valid final TokenInitRequest aTokenInitReq) {
        try {
            // The third argument "No" is the only difference from overwriteToken, which passes
            // "Yes" to the same service call.
            tokenService.internalInitToken(aTokenInitReq.getPin(), aTokenInitReq.getPkiName(), "No", aTokenInitReq.getSessionId());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (TokenException e) {
            logger.error("initToken", e);
            return new ResponseEntity<>(new BaseResponse<>(1, e.getReason()), HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            // Same provider reset as activation, so every token endpoint ends in the same provider
            // state.
            Initializer.getInstance().setProviders(4);
        }
    }

    /**
     * Initializes (formats) the token.
     * @param aTokenInitReq The object containing all parameters to proceed with the token initialization: the PKI, PIN and session ID.
     * @return The HTTP response containing proper status code.
     */
    @PostMapping(path="/overwrite")
    public ResponseEntity<BaseResponse<Void>> overwriteToken(@RequestBody @Valid final TokenInitRequest aTokenInitReq) {
        try {
            // Passing "Yes" is the only thing that distinguishes this endpoint from /init; the
            // request type and validation are the same.
            tokenService.internalInitToken(aTokenInitReq.getPin(), aTokenInitReq.getPkiName(), "Yes", aTokenInitReq.getSessionId());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (TokenException e) {
            logger.error("overwriteToken", e);
            return new ResponseEntity<>(new BaseResponse<>(1, e.getReason()), HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            Initializer.getInstance().setProviders(4);
        }
    }
}
