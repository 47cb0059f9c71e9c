package com.zenritia.consigno.api.udc;

/**
 * Kinds of usage event, each paired with a lowercase wire name. toString returns that name, which
 * becomes an event's type name in JSON and which UsageDataEvent.getType matches back to a
 * constant. Renaming a value therefore stops events written with the old name from resolving to a
 * type.
 */
public enum UsageDataEventType {

    SIGNATURE_PDF("signature_pdf"),
    
    VALIDATION_SIGNATURE_PDF("validation_signature_pdf"),
    
    SIGNATURE_CMS("signature_cms"),
    
    VALIDATION_SIGNATURE_CMS("validation_signature_cms"),
    
    VALIDATION_PDFA("validation_pdfa"),
    
    CONVERSION_PDFA("conversion_pdfa"),
    
    SIGNATURE_WEB("signature_web"),
    
    ACTIVATION_RECUP_EPF("activation_recup_epf"),
    
    ACTIVATION_RECUP_TOKEN("activation_recup_token"),
    
    STAMP("stamp"),
    
    TIMESTAMP("timestamp"),
    
    
    UPGRADE_LTV("upgrade_ltv"),
    
    EXTRACT_CMS_DATA("extract_cms_data"),
    
    GENERATE_CODE("generate_code"),
    
    VALIDATE_CODE("validate_code");
    
    
    
    private final String value;
    
    private UsageDataEventType(String aValue) {
        value = aValue;
    }
    
    @Override
    public String toString() {
        return value;
    }
}
