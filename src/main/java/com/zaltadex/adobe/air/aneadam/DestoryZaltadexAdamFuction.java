package com.zaltadex.adobe.air.aneadam;

import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DestoryZaltadexAdamFuction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		NativeContext ncon = (NativeContext) context;
		if(ncon.adView != null)
		{
			// The ad view is detached from its parent before destroy so it leaves the layout, and
			// Create's outer layout with it; before Create's posted attach has run it has no parent.
			ViewGroup viewg = (ViewGroup)ncon.adView.getParent();
			if (viewg != null) {
				viewg.removeView(ncon.adView);            
				View outer = (View)viewg.getParent();
				((ViewGroup)outer.getParent()).removeView(outer);
			}
			ncon.adView.destroy();
		}   
		
		// Clearing both fields lets a later Create start fresh; Init must run again to set
		// stageActivity.
		ncon.adView = null;
		ncon.stageActivity = null;
		return null;
	}
}
