/*
 * Shows or hides the banner made earlier in the same NativeContext by switching its ad view
 * between VISIBLE and GONE.
 */
package com.zaltadex.adobe.air.aneadam;

import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class VisibleZaltadexAdamFuction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		NativeContext ncon = (NativeContext) context;
		try{
			// args[0] is true to show the ad view and false to hide it; without one nothing changes.
			boolean visible = args[0].getAsBool();
			// adView is null after destroy, and the call then changes nothing.
			if(ncon.adView != null)
			{
				ncon.adView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
