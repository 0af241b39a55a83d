/*
 * A process-wide client id, null until set, that ad and LIA requests send as their client
 * parameter.
 */
package net.daum.mobilead;

/**
 * The ad request settings: the app's client id.
 */
public class AdConfig {
	private static String mClientId;

	public static void setClientId(String clientId) {
		mClientId = clientId;
	}

	public static String getClientId() {
		return mClientId;
	}
}
