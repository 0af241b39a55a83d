/*
 * A text view that starts the LIA command task and then downloads a single ad on the pool
 * executor. The background step posts the client id and the last impression parameters to ad_url
 * from AdCommon's settings. The main-thread step sets the returned text and tells the listener
 * whether the download worked. destroy cancels both tasks.
 */
package net.daum.mobilead;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import java.util.HashMap;

import net.daum.mobilead.protocol.AdCommandTask;
import net.daum.mobilead.protocol.AdCommon;
import net.daum.mobilead.protocol.AdParameterHelper;
import net.daum.mobilead.protocol.AdProtocolHandler;

import org.json.JSONObject;

/**
 * Shows one ad: its text, downloaded in the background for AdConfig's client id.
 */
public class MobileAdView extends TextView {
	/** The error code given to the listener when the ad server can't be reached. */
	private static final int ERROR_NO_SERVER = -1;

	private AdHttpListener mListener;
	private final AdCommandTask mCommandTask;
	/**
	 * An AsyncTask runs at most once, so each view downloads one ad and never refreshes it.
	 */
	private final AdDownloadTask mDownloadTask = new AdDownloadTask();

	public MobileAdView(Context context) {
		super(context);
		// Set before the command task exists so that AdParameterHelper.hasPermission has a
		// context; without it every check gives false.
		AdParameterHelper.setContext(context);
		mCommandTask = new AdCommandTask(this);
		mCommandTask.requestCommand();
		// Not behind the LIA tasks, whose location wait may take seconds.
		mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setAdListener(AdHttpListener listener) {
		mListener = listener;
	}

	public String getUserAgent() {
		return "MobileAdView (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Stops the ad download and the LIA work that this view started.
	 */
	public void destroy() {
		mCommandTask.cancel();
		// cancel(true) interrupts the download, and a cancelled task skips onPostExecute, so the
		// listener hears nothing.
		mDownloadTask.cancel(true);
	}

	private class AdDownloadTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			HashMap<String, Object> adparams = new HashMap<String, Object>();
			adparams.put("client", AdConfig.getClientId());
			// This is null until a command has given impression parameters; post then leaves imp
			// out of the body, as it does a null client.
			adparams.put("imp", AdParameterHelper.getImpParameter());
			try {
				return new JSONObject(new AdProtocolHandler().post(AdCommon.get("ad_url"), adparams,
						getUserAgent()));
			} catch (Exception e) {
				AdCommon.debug(MobileAdView.class.getSimpleName(), "Ad request failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject ad) {
			super.onPostExecute(ad);
			// optInt gives 0 when result is absent, so only an explicit 200 counts;
			// {"result":400,"message":"No client id"} reaches the listener as (400, "No client
			// id").
			if (ad != null && ad.optInt("result") == 200) {
				setText(ad.optString("text"));
				if (mListener != null) {
					mListener.didDownloadAd_AdListener();
				}
			} else if (mListener != null) {
				if (ad == null) {
					mListener.failedDownloadAd_AdListener(ERROR_NO_SERVER, "The ad server can't be reached");
				} else {
					mListener.failedDownloadAd_AdListener(ad.optInt("result"), ad.optString("message"));
				}
			}
		}
	}
}
