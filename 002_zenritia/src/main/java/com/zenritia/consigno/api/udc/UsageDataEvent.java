/*
 * Base record of one usage event: what happened, when, under which license, from where, on which
 * OS and with which product. Code creates it through the constructor, which stamps the current
 * time and takes the license key from LicenseManager, or it is read from a JSON object.
 * getJsonEventObject turns it back into that JSON shape, and toJsonString renders that shape as
 * text. Subclasses add child entries to that object. Equality and hashing cover only the type
 * name, time, license key, ip, domain and certification level, so events that differ only in id,
 * OS, user agent or origin are equal.
 */
package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

public class UsageDataEvent  {

    /**
     * One mapper is shared by every event and by subclasses; it is used only to create nodes and
     * to write strings.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();
    private String id;

    /**
     * The type's wire name, such as "signature_pdf", which getType matches against
     * UsageDataEventType.
     */
    String what;
    /**
     * Milliseconds since the epoch.
     */
    long when;
    String licenseKey;
    String ip;
    String domain;

    /**
     * The OS of the process that recorded the event; the product fields are static and shared by
     * every event in the process.
     */
    String osArch = System.getProperty("os.arch");
    String osName = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");

    String certificationLevel;
    private String userAgentFamily;

    private String userAgentVersion;

    private String origin;

    /**
     * Read once at class load from ApiInitializer; it is written into every event's JSON but never
     * read back from it.
     */
    static String productName = ApiInitializer.INSTANCE.getProduct();

    static String productVersion = ApiInitializer.INSTANCE.getVersion();

    public UsageDataEvent(final String aWhat) {

        this.what = aWhat;
        this.when = System.currentTimeMillis();
        this.ip = null;
        this.domain = null;
        this.licenseKey = LicenseManager.INSTANCE.getLicenseKey();
        this.certificationLevel = null;
    }

    /**
     * Linear scan comparing each constant's wire name with what: "stamp" yields STAMP, while a
     * name with no matching constant throws IllegalArgumentException rather than returning null.
     */
    public UsageDataEventType getType() {
        for (UsageDataEventType t: UsageDataEventType.values()) {
            if (t.toString().equals(what)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown UsageDataEventType: " + what);
    }

    /**
     * Reads the shape that getJsonEventObject writes: eventType.name, eventDate and the three OS
     * fields are taken directly, while a JSON null in ip, domain or licenseKey becomes Java null.
     * refId and the product fields are not read, so id stays null and the static product values
     * stay those of this process.
     */
    protected UsageDataEvent(JsonNode anEventNode) throws ApiException {

        if (!anEventNode.isObject()) {
            throw new ApiException(ApiError.SINGLE_EVENT_JSON_WRONG_FORMAT);
        }
        this.what = anEventNode.get("eventType").get("name").asText();
        this.ip = anEventNode.get("ip").isNull() ? null : anEventNode.get("ip").asText();
        this.domain = anEventNode.get("domain").isNull() ? null : anEventNode.get("domain").asText();
        this.when = anEventNode.get("eventDate").asLong();
        this.licenseKey = anEventNode.get("licenseKey").isNull() ? null : anEventNode.get("licenseKey").asText();
        osArch = anEventNode.get("osArchitecture").asText();
        osName = anEventNode.get("osName").asText();
        osVersion = anEventNode.get("osVersion").asText();

        // These three fields may be missing or null; in either case the field stays null.
        if (anEventNode.has("userAgentFamily") && !anEventNode.get("userAgentFamily").isNull()) {
            setUserAgentFamily(anEventNode.get("userAgentFamily").asText());
        }

        if (anEventNode.has("userAgentVersion") && !anEventNode.get("userAgentVersion").isNull()) {
            setUserAgentVersion(anEventNode.get("userAgentVersion").asText());
        }

        if (anEventNode.has("origin") && !anEventNode.get("origin").isNull()) {
            setOrigin(anEventNode.get("origin").asText());
        }

    }

    protected JsonNode getJsonEventObject() {

        ObjectNode jsonEvent = objectMapper.createObjectNode();
        ObjectNode jsonEventType = objectMapper.createObjectNode();
        // Null strings, such as an unset id, are written as JSON null, so every key is present in
        // the output.
        jsonEvent.put("refId", this.id);
        jsonEventType.put("name", this.what);
        jsonEvent.set("eventType", jsonEventType);
        jsonEvent.put("ip", ip);
        jsonEvent.put("domain", domain);
        jsonEvent.put("eventDate", when);
        jsonEvent.put("licenseKey", this.licenseKey);
        jsonEvent.put("osArchitecture", osArch);
        jsonEvent.put("osName", osName);
        jsonEvent.put("osVersion", osVersion);
        jsonEvent.put("userAgentFamily", userAgentFamily);
        jsonEvent.put("userAgentVersion", userAgentVersion);
        jsonEvent.put("origin", origin);
        jsonEvent.put("productName", productName);
        jsonEvent.put("productVersion", productVersion);

        return jsonEvent;
    }

    public String toJsonString() throws ApiException {

        try {
            // A JsonProcessingException raised while writing is wrapped in an ApiException with
            // EVENT_TO_JSON_EXCEPTION.
            String jsonString = objectMapper.writeValueAsString(this.getJsonEventObject());
            return jsonString;
        } catch (JsonProcessingException e) {

            throw new ApiException(ApiError.EVENT_TO_JSON_EXCEPTION, e);
        }

    }

    /**
     * Uses the same six fields as equals; the long time is folded into an int by xoring its upper
     * and lower halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((certificationLevel == null) ? 0 : certificationLevel.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((ip == null) ? 0 : ip.hashCode());
        result = prime * result + ((licenseKey == null) ? 0 : licenseKey.hashCode());
        result = prime * result + ((what == null) ? 0 : what.hashCode());
        result = prime * result + (int) (when ^ (when >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof is used rather than class equality, so a SignatureDataEvent and a base event
        // with the same six fields compare equal; signers are not compared.
        if (!(obj instanceof UsageDataEvent)) {
            return false;
        }
        UsageDataEvent other = (UsageDataEvent) obj;
        if (certificationLevel == null) {
            if (other.certificationLevel != null) {
                return false;
            }
        } else if (!certificationLevel.equals(other.certificationLevel)) {
            return false;
        }
        if (domain == null) {
            if (other.domain != null) {
                return false;
            }
        } else if (!domain.equals(other.domain)) {
            return false;
        }
        if (ip == null) {
            if (other.ip != null) {
                return false;
            }
        } else if (!ip.equals(other.ip)) {
            return false;
        }
        if (licenseKey == null) {
            if (other.licenseKey != null) {
                return false;
            }
        } else if (!licenseKey.equals(other.licenseKey)) {
            return false;
        }
        if (what == null) {
            if (other.what != null) {
                return false;
            }
        } else if (!what.equals(other.what)) {
            return false;
        }
        if (when != other.when) {
            return false;
        }
        return true;
    }

    /**
     * Set by callers and written as refId in the JSON.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserAgentFamily() {
        return userAgentFamily;
    }

    public void setUserAgentFamily(String userAgentFamily) {
        this.userAgentFamily = userAgentFamily;
    }

    public String getUserAgentVersion() {
        return userAgentVersion;
    }

    public void setUserAgentVersion(String userAgentVersion) {
        this.userAgentVersion = userAgentVersion;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
