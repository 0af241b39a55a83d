/*
 * Runs a periodic exchange with a command server. Network type, operator and, when asked, a
 * location fix are gathered, and the result is posted to an endpoint chosen by the first-try flag
 * and the last action type. requestCommand starts UpdateParamsTask; when it finishes it may start
 * RequestCommandTask, whose reply either opens an agreement dialog (leading to AgreeTask) or goes
 * to updateCommand. updateCommand stores the action type, interval and parameter list in static
 * fields shared by every instance. The static mDialogBuilder is non-null while a dialog is open,
 * and RequestCommandTask skips its request during that time.
 */
package net.daum.mobilead.protocol;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.mobilead.MobileAdView;

/**
 * 위치 정보를 LIA에 전송하는 작업 처리 클래스 이다.
 */
public class AdCommandTask {
	/**
	 * Set from the view in the constructor; both stay null if the view passed in is null.
	 */
	private MobileAdView mAdView;
	private Context mContext;
	private UpdateParamsTask mTask;

	/**
	 * Set each time UpdateParamsTask finishes and reset to 0 when the agreement dialog is
	 * cancelled, so the next call counts as a first try.
	 */
	private static long mLastUpdatedTime = 0;
	/**
	 * Set by every updateCommand call, on success or failure; the tasks send the seconds elapsed
	 * since then as "interval".
	 */
	private static long mLastTransferTime = 0;
	/**
	 * Names which values to refresh ("network", "netoperator", "gps"); null until the first reply
	 * with result 200.
	 */
	private static ArrayList<String> mUpdateParams;
	/**
	 * Comes from the server reply: 2 means refresh then request, and 3 means refresh only. It is
	 * set to 4 on any failed reply, which blocks isUpdateable until the next first try.
	 */
	private static int mActionType = 2;
	/**
	 * Minimum number of seconds between updates, compared in isUpdateable.
	 */
	private static int mInterval = 0;

	/**
	 * Non-null while any dialog of this class is open; every button and cancel handler sets it
	 * back to null so a new dialog can open.
	 */
	public static AlertDialog.Builder mDialogBuilder = null;

	/**
	 * @param view
	 */
	public AdCommandTask(MobileAdView view) {
		// A null view throws NullPointerException here, which is caught and leaves both fields
		// null.
		try {
			this.mAdView = view;
			this.mContext = view.getContext();
		} catch (NullPointerException e) {
			AdCommon.debug(AdCommandTask.class.getSimpleName(), "실제 View 객체 삭제됨", e);
		}
	}

	/**
	 * LIA 서버에 Command를 요청하는 메소드이다.
	 * 1. 최초 요청일 경우 - Parameter 업데이트 후 LIA 서버 호출<br>
	 * 2. Action Type이 2 일 때 - Parameter 업데이트 후 LIA 서버 호출<br>
	 * 3. Action Type이 3 일 때 - Parameter 업데이트<br>
	 * 
	 */
	public void requestCommand() {
		// First try means no update yet or more than 30 minutes since the last one. In that case,
		// or for action type 2, parameters are refreshed and then sent. Type 3 only refreshes, and
		// any other type (1, 4) does nothing.
		boolean firstTry = isFirstTry();

		if (firstTry||(mActionType == 2)) {
			// firstTry passes through UpdateParamsTask's result into RequestCommandTask, where it
			// chooses the endpoint.
			requestCommandTask(firstTry);
		} else if (mActionType == 3) {
			refreshParameter();
		}
	}

	/**
	 * Command 필요한 Parameter 업데이트를 위한 AsyncTask를 시작한다.
	 */
	private void refreshParameter() {
		// No follow-up task is attached, so the false argument only becomes the unused result.
		mTask = new UpdateParamsTask();
		mTask.execute(false);
	}

	/**
	 * LIA 서버에 Command 요청을 위해 Parameter 업데이트를 수행하고<br>
	 * LIA 서버에 LIA Parameter를 전송하여 Command를 요청하는 AsyncTask를 시작한다.
	 */
	private void requestCommandTask(boolean firstTry) {
		mTask = new UpdateParamsTask(new RequestCommandTask());
		mTask.execute(firstTry);
	}

	/**
	 * 진행 중인 작업을 취소한다.
	 */
	public void cancel() {
		// Only the latest UpdateParamsTask is tracked; once it has finished and started its
		// RequestCommandTask, that request cannot be cancelled here.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
	}

	/**
	 * LocationManager를 가져온다.
	 * 
	 * @param context
	 * @return LocationManager, 사용 가능 권한이 없다면 null
	 */
	private LocationManager getLocationManager(Context context) {
		// Returns null when the system has no location service.
		LocationManager result = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		if (result == null) {
			AdCommon.debug(
					AdCommandTask.class.getSimpleName(),
					"[위치 기반 서비스] 위치 정보 수집 가능 권한 OFF");
		}

		return result;
	}

	/**
	 * 네트워크 사업자 정보를 가져온다.
	 * 
	 * @param context
	 * @return 네트워크 정보, 사용 가능 권한이 없다면 null
	 */
	private String getNetworkOperator(Context context) {
		// Returns null without READ_PHONE_STATE.
		if (!AdParameterHelper.hasPermission(Manifest.permission.READ_PHONE_STATE))
			return null;

		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		AdCommon.debug("NetworkOperator", tel.getNetworkOperator());
		return tel.getNetworkOperator();
	}

	/**
	 * LIA에서 받은 {@link AdCommand} 객체로 설정을 업데이트 한다.
	 * 
	 * @param command
	 *            LIA에서 받은 Command
	 */
	private synchronized void updateCommand(AdCommand command) {
		// Only a reply with result 200 is applied; null or any other code sets action type 4.
		if (command != null && command.getResult() == 200) {
			AdCommon.debug(AdCommandTask.class.getSimpleName(), "Command Update : "
					+ command.getCmdActionType());
			boolean retry = false;
			ArrayList<String> newParameters = command.getParameters();
			// "network" and "netoperator" are always added so that they are refreshed on every
			// update, whatever the server lists.
			if (!newParameters.contains("network")) {
				newParameters.add("network");
			}
			if (!newParameters.contains("netoperator")) {
				newParameters.add("netoperator");
			}
			// At this point the list holds at least two entries, so retry is true exactly when no
			// list was stored before. The first refresh ran with a null list and collected
			// nothing, so it is repeated once.
			if ((mUpdateParams == null) && ((newParameters != null) && newParameters.size() > 0)) {
				retry = true;
			}
			
			mActionType = command.getCmdActionType();
			mInterval = command.getInterval();

			mUpdateParams = newParameters;
			AdParameterHelper.setCmdParameter(command.getCmdParameters());
			AdParameterHelper.setImpParameter(command.getImpParameters());
			
			if (retry) {
				refreshParameter();
			}
		} else {
			mActionType = 4;
		}
		mLastTransferTime = System.currentTimeMillis();
	}

	/**
	 * 위치 정보 동의 철회를 위한 팝업을 띄운다.
	 * 
	 * @return True - 동의 철회 가능 / False - 동의 철회 불가능
	 */
	public boolean requestWithdraw() {
		// Returns false only when withdrawal is not allowed. It still returns true when a dialog
		// is already open or showing it throws.
		boolean result = true;

		if (AdCommand.isCanWithdrawal) {
			try {
				if (mDialogBuilder == null) {
					mDialogBuilder = new AlertDialog.Builder(mContext);

					mDialogBuilder.setMessage(AdCommand.msgWithdrawal)
							.setPositiveButton("철회", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mDialogBuilder = null;
									AdCommon.debug(AdCommandTask.class.getSimpleName(), "위치 정보 동의 철회 요청");
									// true makes WithdrawTask actually send the request.
									new WithdrawTask().execute(true);
								}
							})
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mDialogBuilder = null;
									AdCommon.debug(AdCommandTask.class.getSimpleName(), "위치 정보 동의 철회 취소");
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									mDialogBuilder = null;
								}
							}).show();
				}
			} catch (Exception e) {
				AdCommon.debug(AdCommandTask.class.getSimpleName(), "위치 정보 동의 철회 팝업 예외 발생", e);
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 위치 정보 동의 철회 요청 테스크
	 * 
	 */
	private class WithdrawTask extends AsyncTask<Boolean, Void, AdCommand> {
		/**
		 * Blocks the screen with a non-cancelable progress dialog while the request to
		 * withdrawal.do runs.
		 */
		ProgressDialog dialog;

		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(mContext);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected AdCommand doInBackground(Boolean... params) {
			AdProtocolHandler adProtocolHandler = new AdProtocolHandler();
			String url = AdCommon.get("cmd_protocol") + AdCommon.get("cmd_host")
					+ AdCommon.get("cmd_path");

			url += "/withdrawal.do";
			AdCommand command = null;
			try {
				HashMap<String, Object> adparams = AdParameterHelper.makeLiaParams(mAdView);

				// With false, no request is made and null is returned.
				if (params[0]) {
					command = adProtocolHandler
							.requestCommand(url, adparams, mAdView.getUserAgent());
				}
			} catch (Exception e) {
				AdCommon.debug(AdCommandTask.class.getSimpleName(),
						"[WithdrawTask] LIA 서버 Command 요청 실패", e);
			}
			return command;
		}

		@Override
		protected void onPostExecute(AdCommand result) {
			super.onPostExecute(result);

			dialog.dismiss();

			mDialogBuilder = null;

			// The server message is shown only for a non-null reply that is not 500 and has text.
			if (result != null && result.getResult() != 500 && result.getMessage().length() > 0) {
				mDialogBuilder = new AlertDialog.Builder(mContext);

				mDialogBuilder.setMessage(result.getMessage())
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mDialogBuilder = null;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mDialogBuilder = null;
							}
						}).show();
			}

			// A null result also reaches here, which sets action type 4.
			updateCommand(result);
		}

	}

	/**
	 * 위치 정보 동의 여부 전송 테스크
	 * 
	 */
	private class AgreeTask extends AsyncTask<Boolean, Void, AdCommand> {
		/**
		 * Sends the user's yes/no choice to mergeLocInfoAgree.do, then applies the reply through
		 * updateCommand.
		 */
		ProgressDialog dialog;

		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(mContext);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected AdCommand doInBackground(Boolean... params) {
			AdCommon.debug(AdCommandTask.class.getSimpleName(), "[AgreeTask] 위치정보 동의 여부 : "
					+ params[0]);
			AdProtocolHandler adProtocolHandler = new AdProtocolHandler();
			String url = AdCommon.get("cmd_protocol") + AdCommon.get("cmd_host")
					+ AdCommon.get("cmd_path");

			url += "/mergeLocInfoAgree.do";
			AdCommand command = null;
			try {
				HashMap<String, Object> adparams = AdParameterHelper.makeLiaAgreeParams(mAdView, params[0]);
				// Seconds since the last transfer, truncated: for example, 90,500 ms elapsed gives
				// 90.
				adparams.put("interval", (int)((System.currentTimeMillis()-mLastTransferTime)/1000));
				 command = adProtocolHandler.requestCommand(url, adparams, mAdView.getUserAgent());
			} catch (Exception e) {
				AdCommon.debug("AgreeTask", "LIA 서버 Command 요청 실패", e);
			}
			return command;
		}

		@Override
		protected void onPostExecute(AdCommand result) {
			super.onPostExecute(result);
			updateCommand(result);
			dialog.dismiss();
		}
	}

	/**
	 * LIA Command 요청 테스크
	 * 
	 */
	protected class RequestCommandTask extends AsyncTask<Boolean, Void, AdCommand> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AdCommand doInBackground(Boolean... params) {
			AdCommand command = null;
			AdProtocolHandler adProtocolHandler = new AdProtocolHandler();
			String url = AdCommon.get("cmd_protocol") + AdCommon.get("cmd_host")
					+ AdCommon.get("cmd_path");

			// collectLocInfo.do is used only when this is not a first try and the action type is
			// still 2; otherwise the agreement check endpoint is used.
			if (params[0] || mActionType != 2) {
				url += "/checkLocInfoAgree.do";
			} else {
				url += "/collectLocInfo.do";
			}
			AdCommon.debug(AdCommandTask.class.getSimpleName(), String.valueOf(isFirstTry()));
			try {
				 HashMap<String, Object> adparams = AdParameterHelper.makeLiaParams(mAdView);
				 adparams.put("interval", (int)((System.currentTimeMillis()-mLastTransferTime)/1000));
				 // While a dialog is open no request is made, so the result is null and
				 // onPostExecute sets action type 4.
				 if (mDialogBuilder == null) {
					 command = adProtocolHandler.requestCommand(url, adparams, mAdView.getUserAgent());
				 }


			} catch (Exception e) {
				AdCommon.debug(AdCommandTask.class.getSimpleName(),
						"[RequestCommandTask] LIA 서버 Command 요청 실패", e);
			}
			return command;
		}

		@Override
		protected void onPostExecute(AdCommand result) {
			super.onPostExecute(result);

			// This only checks that a location service object exists, not that any provider is
			// enabled.
			boolean isGpsAvailable = getLocationManager(mContext) != null;
			// 동의 요청 Command이고 위치 서비스를 쓸 수 있으면 동의 팝업을 띄운다
			if ((result != null) && (result.getCmdActionType() == 1)
					&& isGpsAvailable) {
				try {
					// If a dialog is already open, the reply is dropped without reaching
					// updateCommand.
					if (mDialogBuilder == null) {
						mDialogBuilder = new AlertDialog.Builder(mContext);

						mDialogBuilder.setMessage(AdCommand.msgAgree)
								.setPositiveButton("승인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										mDialogBuilder = null;
										new AgreeTask().execute(true);
									}
								})
								.setNegativeButton("거절", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										mDialogBuilder = null;
										new AgreeTask().execute(false);
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Forces the next requestCommand to be a first try.
										mLastUpdatedTime = 0;
										mDialogBuilder = null;
									}
								}).setCancelable(false).show();
					}
				} catch (Exception e) {
					AdCommon.debug(RequestCommandTask.class.getSimpleName(),
							"[RequestCommandTask] 위치 정보 동의 팝업 예외 발생", e);
				}

			} else {
				updateCommand(result);
			}
		}
	}

	/**
	 * 위치 정보를 업데이트 하는 테스크
	 * 
	 */
	protected class UpdateParamsTask extends AsyncTask<Boolean, Void, Boolean> {
		/**
		 * Set only when "gps" is requested and a location permission is held; while null,
		 * doInBackground skips the wait for a fix.
		 */
		private LocationManager mLocationManager = null;

		private Location mLocation;
		private RequestCommandTask mRequestTask; // 위치추정을 끝내고 수행할 작업

		/**
		 * Without a follow-up task, onPostExecute only records the update time.
		 */
		public UpdateParamsTask() {
			super();
			AdCommon.debug(AdCommandTask.class.getSimpleName(),
					"[UpdateParamsTask] 위치 정보 비동기 전송 시작");
		}

		public UpdateParamsTask(RequestCommandTask task) {
			mRequestTask = task;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// On the first run mUpdateParams is null, so no location is requested.
			if (mUpdateParams!=null && mUpdateParams.contains("gps")) {
				try {
					if (AdParameterHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
							|| AdParameterHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						mLocationManager = getLocationManager(mContext);
						Criteria criteria = new Criteria();
						if (AdParameterHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
							criteria.setAccuracy(Criteria.ACCURACY_FINE);
						} else {
							criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						}
						criteria.setPowerRequirement(Criteria.POWER_LOW);
						criteria.setAltitudeRequired(false);
						criteria.setBearingRequired(false);
						criteria.setSpeedRequired(false);
						criteria.setCostAllowed(true);

						// With enabledOnly true, null means no enabled provider matches. The code
						// then falls back to the network provider, then GPS.
						String provider = mLocationManager.getBestProvider(criteria, true);

						if (provider == null) {
							if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								AdCommon.debug(
										AdCommandTask.class.getSimpleName(),
										"[위치 기반 서비스] 무선 네트워크 기반 위치 정보 수집 기능 ON");
								provider = LocationManager.NETWORK_PROVIDER;
							} else if (mLocationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								AdCommon.debug(
										AdCommandTask.class.getSimpleName(),
										"[위치 기반 서비스] GPS 기반 위치 정보 수집 기능 ON");
								provider = LocationManager.GPS_PROVIDER;
							} else {
								AdCommon.debug(
										AdCommandTask.class.getSimpleName(),
										"[위치 기반 서비스] 위치 정보 수집 기능 OFF");
								// mLocationManager is already set, so doInBackground still polls
								// for the full 8 seconds with no listener registered.
								return;
							}
						}

						if (mLocation == null) {
							// A cached fix ends the wait in doInBackground after its first 200 ms
							// sleep.
							mLocation = mLocationManager.getLastKnownLocation(provider);
						}

						// At most one update every 8000 ms or 1 meter; the listener stops after
						// the first fix or when the wait in doInBackground ends.
						mLocationManager.requestLocationUpdates(provider, 8000, 1,
								locationListener);
					}
				} catch (Exception e) {
					AdCommon.debug(AdCommandTask.class.getSimpleName(),
							"[위치 기반 서비스] 위치 정보 수집 기능 예외 발생", e);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			if (mUpdateParams != null) {
				if (mUpdateParams.contains("network")) {
					AdParameterHelper.setNetwork(getNetwork(mContext));
				}

				if (mUpdateParams.contains("netoperator")) {
					AdParameterHelper.setNetworkOperator(getNetworkOperator(mContext));
				}

				// Runs on the background thread; the listener registered in onPreExecute fills
				// mLocation.
				if (mUpdateParams.contains("gps") && mLocationManager != null) {
					// 위치를 받거나 8초가 지날 때까지 기다린다
					long startTime = System.currentTimeMillis();
					long duringTime = 0;
					do {
						// Elapsed time is measured before each sleep, so the wait can run about
						// 200 ms past 8000.
						duringTime = (System.currentTimeMillis() - startTime);
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
					} while (mLocation == null && duringTime < 8000);
					// Also covers the case where no fix arrived before the timeout.
					mLocationManager.removeUpdates(locationListener);

					if (mLocation != null) {
						AdParameterHelper.setGps(mLocation.getLatitude(), mLocation.getLongitude());
					}
				}
			}

			// Hands the first-try flag on to the follow-up task.
			return params[0];
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mRequestTask != null) {
				// The follow-up request starts only after parameters are refreshed, so it sends
				// current values.
				mRequestTask.execute(result);
			}
			// Set after every refresh, with or without a location fix.
			mLastUpdatedTime = System.currentTimeMillis();
		}

		private LocationListener locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Stops after the first fix, so only one update is used.
				mLocationManager.removeUpdates(this);
				mLocation = location;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
				case LocationProvider.AVAILABLE:
					break;
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					// Unregistering does not end the wait; doInBackground keeps polling until 8
					// seconds pass.
					gpsOrNetworkError();
					break;
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		private void gpsOrNetworkError() {
			AdCommon.debug(AdCommandTask.class.getSimpleName(),
					"[위치 기반 서비스] 위치 정보 서비스 사용 불가");
			mLocationManager.removeUpdates(locationListener);
		}

	}

	/**
	 * 네트워크 타입 (wifi/3g) 정보를 가져온다.
	 * 
	 * @param context
	 * @return 네트워크 타입
	 */
	private String getNetwork(Context context) {
		// Returns null without ACCESS_NETWORK_STATE, or when there is no active network
		// (getActiveNetworkInfo returns null, and the NullPointerException is caught).
		String result = null;
		if (!AdParameterHelper.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE))
			return null;

		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
				result = "wifi";
			} else {
				// Any non-Wi-Fi connection is reported as "3g".
				result = "3g";
			}
		} catch (NullPointerException e) {
			AdCommon.debug(AdCommandTask.class.getSimpleName(), "네트워크 정보를 가져올 수 없습니다.", e);
		}

		return result;
	}

	/*
	 * 광고 호출 최초 여부 확인
	 */
	protected static boolean isFirstTry() {
		long currentTime = System.currentTimeMillis();
		return isFirstTry(currentTime);
	}

	protected static boolean isFirstTry(long currentTimeInMillis) {
		// 1,800,000 ms is 30 minutes: last update at 10:00 gives true at 10:31 and false at 10:29.
		if (mLastUpdatedTime == 0 || (currentTimeInMillis-mLastUpdatedTime) > 1800000) {
			AdCommon.debug(AdCommandTask.class.getSimpleName(), "First Try 발생");
			return true;
		}
		return false;
	}
	
	protected static boolean isUpdateable() {
		  long currentTimeInMillis = System.currentTimeMillis();
		  if(isFirstTry(currentTimeInMillis)) {
			  return true;
		  }
		  // Whole seconds are compared with a strict greater-than. With mInterval 60, 61,500 ms
		  // gives 61 > 60 and returns true, while 60,900 ms gives 60 and returns false.
		  return (mActionType != 4 &&
			       ((currentTimeInMillis-mLastUpdatedTime)/1000 > mInterval));
	}
}
