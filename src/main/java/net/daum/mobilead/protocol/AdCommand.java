/*
 * Turns one JSON answer into an immutable command whose absent keys take org.json's defaults: 0
 * for numbers, "" for the message, null for the two parameter strings and an empty list. Each
 * construction also overwrites the three statics, so they always hold the newest parsed answer's
 * values, whatever its result.
 */
package net.daum.mobilead.protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A LIA server's command, parsed from its JSON answer. The statics hold what the last command
 * said about withdrawal and agreement.
 */
public class AdCommand {
	/**
	 * optBoolean and optString give false and "" for a missing key, so any answer that lacks these
	 * keys clears what an earlier one set.
	 */
	public static boolean isCanWithdrawal = false;
	public static String msgWithdrawal = "";
	public static String msgAgree = "";

	private final int mResult;
	private final int mCmdActionType;
	private final ArrayList<String> mParameters = new ArrayList<String>();
	private final int mInterval;
	private final String mCmdParameters;
	private final String mImpParameters;
	private final String mMessage;

	public AdCommand(JSONObject json) {
		mResult = json.optInt("result");
		mCmdActionType = json.optInt("actionType");
		JSONArray parameters = json.optJSONArray("parameters");
		for (int i = 0; parameters != null && i < parameters.length(); i++) {
			mParameters.add(parameters.optString(i));
		}
		mInterval = json.optInt("interval");
		// This is null rather than "" when the key is absent, so if the value is passed on as a
		// request parameter, AdProtocolHandler.post drops it.
		mCmdParameters = json.optString("cmdParameters", null);
		mImpParameters = json.optString("impParameters", null);
		mMessage = json.optString("message");
		isCanWithdrawal = json.optBoolean("canWithdrawal");
		msgWithdrawal = json.optString("msgWithdrawal");
		msgAgree = json.optString("msgAgree");
	}

	public int getResult() {
		return mResult;
	}

	public int getCmdActionType() {
		return mCmdActionType;
	}

	/** The parameters to collect; never null. */
	public ArrayList<String> getParameters() {
		return mParameters;
	}

	public int getInterval() {
		return mInterval;
	}

	public String getCmdParameters() {
		return mCmdParameters;
	}

	public String getImpParameters() {
		return mImpParameters;
	}

	/** The server's message, empty where it gave none. */
	public String getMessage() {
		return mMessage;
	}
}
