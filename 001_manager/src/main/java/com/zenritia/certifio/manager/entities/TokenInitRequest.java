/*
 * Request body for token initialization, carrying the PIN, PKI name and session id. The @NotNull
 * and @Size(min = 1) rules reject a missing or empty value when the object is validated with
 * @Valid; a string of spaces still passes because only length is checked.
 */
package com.zenritia.certifio.manager.entities;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class TokenInitRequest {
    @NotNull
    @Size(min = 1)
    private String pin;
    @NotNull
    @Size(min = 1)
    private String pkiName;
    @NotNull
    @Size(min = 1)
    private String sessionId;

    public String getPin() {
        return pin;
    }

    public void setPin(final String aPin) {
        this.pin = aPin;
    }

    public String getPkiName() {
        return pkiName;
    }

    public void setPkiName(final String pkiName) {
        this.pkiName = pkiName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
}
