package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.DNUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the variables that are eligible for resolution through the {@link IBannerBasedSignatureAppearance#getCustomText()} method.
 * Each variable is referenced by its {@link #id} or a {@link #regex} (for multi-character identifiers) inside the returned string.<br>
 * If a SignatureData object is provided, the variables will be resolved to their value, for example if the {@link #CN} variable is defined like so:<br>
 * <code><pre>signer: {cn}</pre></code><br>
 * and the CN attribute of the signer certificate is john-doe, the returned String result will be <code><pre>signer: john-doe</pre></code><br>
 * if no SignatureData object was given (null), this text will simply be returned as is.
 */
public enum CustomTextVariable {
    CRLF("{crlf}"),
    CN("{cn}"),
    EXTCN("{extcn}"),
    ALTNAME("{altname}"),
    REASON("{reason}"),
    /**
     * DATE is matched on the prefix "{date," and the format runs to the first closing brace. For
     * example "{date, dd/MM}" formats now with "dd/MM".
     */
    DATE("{date,", "{date, .*}");

    private static final Logger logger = LoggerFactory.getLogger(CustomTextVariable.class);

    private final String id;
    private final String regex;

    private CustomTextVariable(String anId) {
        this.id = anId;
        this.regex = null;
    }

    private CustomTextVariable(String anId, String aRegex) {
        this.id = anId;
        this.regex = aRegex;
    }

    public String getId() {
        return id;
    }

    public String getRegex() {
        return regex;
    }

    /**
     * Get the whole variable declaration.<br>
     * For most variables, the declaration is the same as the id (see {@link #getId()}) but for some variables which use regexes,
     * the complete declaration is returned, for example: {date,dd/MM} or {date,dd/MM HH:MM}.
     */
    public String getWholeDeclaration(String aText) {
        switch (this) {
            case DATE:
                // Returns an empty string when the id is absent. If no closing brace follows,
                // indexOf gives -1 and the result is an empty substring.
                int idx = aText.indexOf(id);
                if (idx == -1) {
                    return "";
                }
                String subString = aText.substring(idx);
                int closingBracketIdx = subString.indexOf("}");
                String result = subString.substring(0, closingBracketIdx + 1);
                return result;
        }
        return id;
    }

    public String getResolvedValue(SignatureData aSignatureData) {
        if (aSignatureData == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }

        try {
            switch (this) {
                case DATE:
                    String text = aSignatureData.getSignatureAppearance().getCustomText();
                    // Only the first DATE declaration in the custom text is resolved. A missing id
                    // or a bad pattern throws here and is caught below.
                    int idx = text.indexOf(id);
                    String subString = text.substring(idx);
                    int closingBracketIdx = subString.indexOf("}");
                    String dateFormat = subString.substring(id.length(), closingBracketIdx).trim();
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    return sdf.format(new Date());
                case CRLF:
                    return "\n";
                case CN:
                    return DNUtils.extractCommonName(aSignatureData.getCertificate().getDigitalIdentity().getSigningCertificate().getSubjectX500Principal());
                case EXTCN:
                    return DNUtils.extractExtendedCommonName(aSignatureData.getCertificate().getDigitalIdentity().getSigningCertificate().getSubjectX500Principal());
                case ALTNAME:
                    return CertificateUtils.getSubjectAltName(aSignatureData.getCertificate().getDigitalIdentity().getSigningCertificate());
                case REASON:
                    return StringUtils.trimToEmpty(aSignatureData.getSignatureReason());
            }
        } catch (Exception e) {
            logger.error("An error occurred while trying to resolve variable: " + id + " with the SignatureData provided", e);
        }
        return id;
    }

}
