// Stand-in for the AdWhirl ad service's configuration manager: it fetches no configuration, so
// there is nothing for the timeout to expire.
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long milliseconds) {
	}
}
