/*
 * MobileAdView calls one of these for each finished download, on the main thread.
 */
package net.daum.mobilead;

/**
 * Told whether a MobileAdView downloaded its ad.
 */
public interface AdHttpListener {
	void didDownloadAd_AdListener();

	void failedDownloadAd_AdListener(int errorCode, String errorMsg);
}
