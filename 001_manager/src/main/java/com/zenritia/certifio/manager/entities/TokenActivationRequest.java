/*
 * Carries the four values needed to activate a token at a PKI: the PKI name, the PIN, the
 * reference number and the authorization code. Each field has @NotNull and @Size(min = 1), so bean
 * validation rejects a request where any of them is null or empty.
 */
package com.zenritia.certifio.manager.entities;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class TokenActivationRequest {
    @NotNull
    @Size(min = 1)
    private String pkiName;
    @NotNull
    @Size(min = 1)
    private String pin;
    @NotNull
    @Size(min = 1)
    private String refNumber;
    @NotNull
    @Size(min = 1)
    private String authCode;

    public String getPkiName() {
        return pkiName;
    }

    public void setPkiName(final String pkiName) {
        this.pkiName = pkiName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(final String aPin) {
        this.pin = aPin;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(final String refNumber) {
        this.refNumber = refNumber;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }
}
