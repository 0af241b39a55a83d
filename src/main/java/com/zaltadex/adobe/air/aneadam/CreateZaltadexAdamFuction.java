package com.zaltadex.adobe.air.aneadam;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import net.daum.mobilead.AdConfig;
import net.daum.mobilead.AdHttpListener;
import net.daum.mobilead.MobileAdView;

public class CreateZaltadexAdamFuction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		final NativeContext ncon = (NativeContext) context;
		final Activity act = ncon.getActivity();

		try{

			// args[0] is the ad client id; args[1] is a RelativeLayout rule constant placing the
			// ad.
			String pid = args[0].getAsString();
			final int vert =args[1].getAsInt();

			AdConfig.setClientId(pid);
			ncon.adView = new MobileAdView(act);
			final MobileAdView adView = ncon.adView;

			// The listener only logs download results and changes no state.
			ncon.adView.setAdListener(new AdHttpListener() {
				@Override
				public void failedDownloadAd_AdListener(int errorCode, String errorMsg) {
					System.out.println("failedDownloadAd_AdListener");
				}						
				@Override
				public void didDownloadAd_AdListener() {
					System.out.println("didDownloadAd_AdListener");
				}
			});
			final RelativeLayout relInLayout = new RelativeLayout(act);

			// The inner layout spans the width and wraps the ad's height so the rule can pin it.
			final RelativeLayout.LayoutParams relInParams =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);        

			final RelativeLayout relOutLayout = new RelativeLayout(act);

			final RelativeLayout.LayoutParams relOutParams =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT);
			// The outer layout fills the activity so the inner layout can align to its edges.
			act.addContentView(relOutLayout, relOutParams);
			// Attach the ad view once the outer layout is on screen; vert is the RelativeLayout rule for its position
			relOutLayout.post(new Runnable() {
				@Override
				public void run() {
					// Destroy, dispose or another Create may have come first: the view is no longer
					// this context's, so it is not attached and the outer layout goes.
					if (ncon.adView != adView) {
						((ViewGroup)relOutLayout.getParent()).removeView(relOutLayout);
						return;
					}
					relInParams.addRule(vert);
					relOutLayout.addView(relInLayout,relInParams);
					relInLayout.addView(ncon.adView);	         
								
				}
			});

		}catch (Exception e) {			
			e.printStackTrace();
		}
		// Always returns null, including when reading the arguments throws.
		return null;
	}
}
