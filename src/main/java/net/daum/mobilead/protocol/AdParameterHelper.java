/*
 * A static holder, shared by every view and task in the process, for the app context, the network,
 * operator and position gathered for LIA, and the cmd and imp strings of the last command. The
 * make methods copy these into a fresh map for each LIA request, and MobileAdView reads the imp
 * string for ad requests. A value that was never set stays null and is dropped from the posted
 * body.
 */
package net.daum.mobilead.protocol;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import net.daum.mobilead.AdConfig;
import net.daum.mobilead.MobileAdView;

/**
 * Keeps what AdCommandTask collects and what the last command gave, and makes the parameters of
 * the requests.
 */
public class AdParameterHelper {
	private static Context mContext;
	private static String mNetwork;
	private static String mNetworkOperator;
	private static String mGps;
	private static String mCmdParameter;
	private static String mImpParameter;

	/** The app's context, that permissions are checked against. */
	public static void setContext(Context context) {
		// Keeps the application context, which outlives the activity or view context passed in.
		mContext = context.getApplicationContext();
	}

	public static boolean hasPermission(String permission) {
		// This is false until setContext has run.
		return mContext != null
				&& mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void setNetwork(String network) {
		mNetwork = network;
	}

	public static void setNetworkOperator(String networkOperator) {
		mNetworkOperator = networkOperator;
	}

	public static void setGps(double latitude, double longitude) {
		// The values are joined with Double's toString, so 37.5 and 127.25 give "37.5,127.25", but
		// a very small value comes out as, for example, "1.0E-4".
		mGps = latitude + "," + longitude;
	}

	public static void setCmdParameter(String cmdParameter) {
		mCmdParameter = cmdParameter;
	}

	public static void setImpParameter(String impParameter) {
		mImpParameter = impParameter;
	}

	/** The impression parameters that go with an ad request. */
	public static String getImpParameter() {
		return mImpParameter;
	}

	/**
	 * The parameters of a LIA request: the client id, what was collected, the command parameters.
	 * Values not known yet are null and are not sent.
	 */
	public static HashMap<String, Object> makeLiaParams(MobileAdView view) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("client", AdConfig.getClientId());
		params.put("network", mNetwork);
		params.put("netoperator", mNetworkOperator);
		params.put("gps", mGps);
		params.put("cmd", mCmdParameter);
		return params;
	}

	public static HashMap<String, Object> makeLiaAgreeParams(MobileAdView view, boolean agree) {
		HashMap<String, Object> params = makeLiaParams(view);
		// String.valueOf turns the flag into "true" or "false" in the body.
		params.put("agree", agree);
		return params;
	}
}
