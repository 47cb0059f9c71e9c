package com.zenritia.certifio.manager.entities;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class GetCertificateInfoRequest {
    @NotNull
    @Size(min=1)
    private String epfPath;
    @NotNull
    @Size(min=1)
    private String password;

    /**
     * @return the epfPath
     */
    public String getEpfPath() {
        return epfPath;
    }
    /**
     * @param epfPath the epfPath to set
     */
    public void setEpfPath(final String epfPath) {
        this.epfPath = epfPath;
    }
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }
}
