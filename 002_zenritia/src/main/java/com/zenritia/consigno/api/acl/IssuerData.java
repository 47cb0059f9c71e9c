/*
 * Holds one issuer's thumbprint together with the host and port of its CA and of its directory, as
 * plain strings with getters and setters. Equality and hashing use only the thumbprint. Two
 * instances with the same thumbprint but different hosts or ports are therefore equal and collapse
 * to one entry in a set or map.
 */
package com.zenritia.consigno.api.acl;

public class IssuerData {
    
    private String thumbprint;
    private String caHost;
    private String caPort;
    private String directoryHost;
    private String directoryPort;       
    
    /**
     * Leaves every field null; the setters fill them in.
     */
    public IssuerData() {        
    }
    
    public IssuerData(String aThumbprint, String aCAHost, String aCAPort, String aDirectoryHost, String aDirectoryPort) {
        this.thumbprint = aThumbprint;
        this.caHost = aCAHost;
        this.caPort = aCAPort;
        this.directoryHost = aDirectoryHost;
        this.directoryPort = aDirectoryPort;
    }

    @Override
    public String toString() {
        return "IssuerData [thumbprint=" + thumbprint + ", caHost=" + caHost + ", caPort=" + caPort + ", directoryHost="
                + directoryHost + ", directoryPort=" + directoryPort + "]";
    }
    
    @Override
    public int hashCode() {
        // Hash is 31 + thumbprint.hashCode(), or 31 when the thumbprint is null, matching equals,
        // which also ignores the other four fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((thumbprint == null) ? 0 : thumbprint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IssuerData other = (IssuerData) obj;
        // Two null thumbprints count as equal, so instances built with the empty constructor and
        // never given a thumbprint are all equal to one another.
        if (thumbprint == null) {
            if (other.thumbprint != null)
                return false;
        } else if (!thumbprint.equals(other.thumbprint))
            return false;
        return true;
    }

    public String getThumbprint() {
        return thumbprint;
    }
    
    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }
    
    public String getCaHost() {
        return caHost;
    }
    
    public void setCaHost(String caHost) {
        this.caHost = caHost;
    }
    
    public String getCaPort() {
        return caPort;
    }
    
    public void setCaPort(String caPort) {
        this.caPort = caPort;
    }
    
    public String getDirectoryHost() {
        return directoryHost;
    }
    
    public void setDirectoryHost(String directoryHost) {
        this.directoryHost = directoryHost;
    }
    
    public String getDirectoryPort() {
        return directoryPort;
    }
    
    public void setDirectoryPort(String directoryPort) {
        this.directoryPort = directoryPort;
    }  
                
}
