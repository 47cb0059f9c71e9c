package com.zenritia.consigno.sdk.signature;

/**
 * Object storing custom rules results
 */
public class CustomRulesResult {

	/**
	 * Custom rules result
	 */
	private Result result;

	/**
	 * Result message
	 */
	private String msg;

	/**
	 * Default constructor
	 */
	public CustomRulesResult() {
	}

	/**
	 * @param aResult
	 * @param aMsg
	 */
	public CustomRulesResult(Result aResult, String aMsg) {
		// The default constructor leaves both fields null.
		result = aResult;
		msg = aMsg;
	}

	/**
	 * @return result
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * @return result message
	 */
	public String getMsg() {
		return msg;
	}

}
