// Stand-in for the AdWhirl ad service's targeting settings: no ad is requested, so they are not
// kept.
package com.adwhirl;

public class AdWhirlTargeting {

	public enum Gender {
		MALE
	}

	public static void setAge(int age) {
	}

	public static void setGender(Gender gender) {
	}

	public static void setKeywords(String keywords) {
	}

	public static void setPostalCode(String postalCode) {
	}

	public static void setTestMode(boolean testMode) {
	}
}
