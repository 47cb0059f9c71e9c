package com.zenritia.consigno.sdk.signature;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenritia.consigno.sdk.core.cli.IdentifiableResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * A Class representing the result of a signature validation.
 */
public class SignatureResult extends IdentifiableResult {

    private static final Logger logger = LoggerFactory.getLogger(SignatureResult.class);

    /**
     * Cached global result; null means not yet computed, and getResult then computes it.
     */
    protected Result result;

    private CustomRulesResult customRulesResult;

    /**
     * Final and never null, so the null check in getSingleSignatureResults is always satisfied.
     */
    private final List<SingleSignatureResult> results = new ArrayList<SingleSignatureResult>();

    /* Validation-related info */
    private ValidationTime validationTime;
    private Date validationTimeUsed;

    private String checksumAlg;
    private String checksumValue;

    private Exception exception;

    /**
     * Default constructor.
     */
    public SignatureResult() {}
	
    /**
     * Convertir un résultat de signature provenant de l'API.
     *
     * @param aSignatureResult l'objet résultat à convertir
     */
    public SignatureResult(com.zenritia.consigno.api.SignatureResult aSignatureResult) {
        this(aSignatureResult, null, null);
    }

    /**
     * Convertir un résultat de signature provenant de l'API.
     * 
     * @param aSignatureResult
     *            l'objet résultat à convertir
     * @param aValidationDate
     *            la date de validité optionnelle
     */
    public SignatureResult(com.zenritia.consigno.api.SignatureResult aSignatureResult, Date aValidationDate) {
        this(aSignatureResult, null, aValidationDate);
    }

	/**
     * Convertir un résultat de signature provenant de l'API.
     * 
     * @param aSignatureResult
     *            l'objet résultat à convertir
     * @param aCustomRulesSpELExpression
     *            l'expression des règles à valider sur le certificat. Il doit retourner une valeur true or false.
     */
    public SignatureResult(com.zenritia.consigno.api.SignatureResult aSignatureResult, String aCustomRulesSpELExpression) {
        this(aSignatureResult, aCustomRulesSpELExpression, null);
    }
	
	/**
     * Convertir un résultat de signature provenant de l'API.
     * 
     * @param aSignatureResult
     *            l'objet résultat à convertir
     * @param aCustomRulesSpELExpression
     *            l'expression des règles à valider sur le certificat. Il doit retourner une valeur true ou false.
     * @param aValidationDate
     *            la date de validité optionnelle
     */
    public SignatureResult(com.zenritia.consigno.api.SignatureResult aSignatureResult, String aCustomRulesSpELExpression, Date aValidationDate) {
        // Order matters: custom rules and the validation date are set before the result is
        // computed and cached.
        for (com.zenritia.consigno.api.SingleSignatureResult ssr : aSignatureResult.getResults()) {
            results.add(new SingleSignatureResult(ssr));
        }
        applyCustomRules(aCustomRulesSpELExpression);
        setValidationDate(aValidationDate);
        result = computeResult();
    }

    /**
     * Ajout d'une SingleSignatureResult à un résultat de signature.
     * 
     * @param aSingleSignatureResult
     *            L'objet résultat simple à ajouter
     * @return vrai si l'ajout a réussi
     */
    public boolean add(SingleSignatureResult aSingleSignatureResult) {
        return results.add(aSingleSignatureResult);
    }

    /**
     * Applique les règles customisées du SDK ou API sur le certificat
     *
     * @param aCustomRulesSpELExpression
     *            l'expression spring d'évaluation (SpEL)
     */
    public void applyCustomRules(String aCustomRulesSpELExpression) {

        // A null or blank expression yields UNKNOWN rather than SUCCESS, so the absence of rules
        // is not reported as a pass.
        if (aCustomRulesSpELExpression == null || aCustomRulesSpELExpression.trim().isEmpty()) {
            customRulesResult = new CustomRulesResult(Result.UNKNOWN, "No custom rules provided.");
            return;
        }

        try {

            // A read-only context with this object as root lets expressions read properties and
            // call methods of this result, but not assign or reach types or constructors.
            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding()
                    .withInstanceMethods()
                    .withRootObject(this)
                    .build();

            // Créer le parser
            ExpressionParser parser = new SpelExpressionParser();
            Expression exp = parser.parseExpression(aCustomRulesSpELExpression);

            // Évaluer l'expression
            Boolean result = exp.getValue(context, Boolean.class);
            // A null result from the expression is passed to Result.convert as is.
            customRulesResult = new CustomRulesResult(Result.convert(result), "");
        } catch (Exception e) {
            logger.error("An error occurred while resolving custom rules expression: " + aCustomRulesSpELExpression, e);
            customRulesResult = new CustomRulesResult(Result.ERROR, e.getMessage());
        }
    }

    /**
     * Applique une date de validation pour valider l'intégrité des certificats de la signature.
     *
     * @param aValidationDate
     *            Une date à utiliser pour valider les dates d'expiration
     */
    public void setValidationDate(Date aValidationDate) {

        // A null date means certificates are checked at the signature date; otherwise the given
        // date is recorded.
        if (aValidationDate != null) {
            validationTime = ValidationTime.OTHER_DATE;
            validationTimeUsed = aValidationDate;
        } else {
            validationTime = ValidationTime.SIGNATURE_DATE;
            validationTimeUsed = null;
        }
    }

    /**
     * Retourne le résultat de la validité de la signature, calculé s'il n'est pas encore connu.
     *
     * @return le résultat global de la validation
     */
    public Result getResult() {

        // Once cached, later add calls or a new exception are not reflected until computeResult is
        // called again.
        if (result != null) {
            return result;
        }

        return computeResult();
    }

    /**
     * Compute global signature result.
     *
     * @return {@code Result.FAILURE} si une exception est survenue,
     * autrement le pire résultat parmi les signatures
     */
    public Result computeResult() {

        // An exception overrides all per-signature results.
        if (exception != null) {
            return Result.FAILURE;
        }

        // Starts at SUCCESS, so an empty list of signatures yields SUCCESS; each signature can
        // only lower the result.
        Result r = Result.SUCCESS;

        final List<SingleSignatureResult> results = getResults();
        for (SingleSignatureResult ssr : results) {
            // update global result
            r = Result.getWorstResult(r, ssr.getResult());
        }
        // Stores the value so getResult returns it without recomputing.
        result = r;
        return result;
    }

    /**
     * Retourne le résultat de l'évaluation des règles customisées
     *
     * @return son résultat
     */
    public CustomRulesResult getCustomRulesResult() {
        return customRulesResult;
    }

    public ValidationTime getValidationTime() {
        return validationTime;
    }

    public void setValidationTime(ValidationTime validationTime) {
        this.validationTime = validationTime;
    }

    public Date getValidationTimeUsed() {
        return validationTimeUsed;
    }

    public void setValidationTimeUsed(Date validationTimeUsed) {
        this.validationTimeUsed = validationTimeUsed;
    }

    public String getChecksumAlg() {
        return checksumAlg;
    }

    public void setChecksumAlg(String checksumAlg) {
        this.checksumAlg = checksumAlg;
    }

    public String getChecksumValue() {
        return checksumValue;
    }

    public void setChecksumValue(String checksumValue) {
        this.checksumValue = checksumValue;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Excluded from JSON; getSingleSignatureResults exposes the same data as an array.
     */
    @JsonIgnore
    public List<SingleSignatureResult> getResults() {
        return results;
    }

    public SingleSignatureResult[] getSingleSignatureResults() {
        if (results != null && !results.isEmpty()) {
            // Returns a copy, so changes to the array do not affect the results list.
            return results.toArray(new SingleSignatureResult[results.size()]);
        }
        return new SingleSignatureResult[0];
    }
}
