/*
 * Callback reporting only a success flag for the timezone step.
 */
package com.melmetor.ccn.result;

public interface TimezoneResult {
	// Timezone 결과
	void resultTimezone(boolean isSuccess);
}
