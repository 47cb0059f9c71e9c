package com.zenritia.consigno.api.udc;

/**
 * Interface that allow to configure threshold value.
 */
public interface IThresholdSupport
{
	/**
	 * Defines threshold.
	 * 
	 * @param threshold
	 *            number of events to reach before sending them
	 */
	void setThreshold(int threshold);

	/**
	 * Returns current threshold value.
	 * 
	 * @return returns current threshold value
	 */
	int getThreshold();
}
