/*
 * Holds per-context ad state: the ad view built by Create and the activity stored by Init, both
 * cleared by Destroy or dispose. getFunctions maps four handlers to the names the runtime calls
 * them by.
 */
package com.zaltadex.adobe.air.aneadam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import net.daum.mobilead.MobileAdView;

public class NativeContext extends FREContext {
    /**
     * Create's posted attach compares against this to see whether its view is still current.
     */
    public MobileAdView adView;
    public Activity stageActivity;

	@Override
	public void dispose() {
	   // Same teardown as DestoryZaltadexAdamFuction, run when the runtime disposes the context.
	   if(adView != null)
	   {
	       ViewGroup viewg = (ViewGroup)adView.getParent();
	       if (viewg != null) {
	           viewg.removeView(adView);            
	           // The ad view's parent is Create's inner layout, whose parent is the outer layout
	           // added to the activity.
	           View outer = (View)viewg.getParent();
	           ((ViewGroup)outer.getParent()).removeView(outer);
	       }
	       adView.destroy();
	   }   
	   
	   adView = null;
	   stageActivity = null;
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String,FREFunction> map = new HashMap<String, FREFunction> ();
		map.put("InitZaltadexAdamFuction", new InitZaltadexAdamFuction());
		map.put("CreateZaltadexAdamFuction", new CreateZaltadexAdamFuction());
		map.put("DestoryZaltadexAdamFuction", new DestoryZaltadexAdamFuction());
		map.put("VisibleZaltadexAdamFuction", new VisibleZaltadexAdamFuction());
		return map;
	}
	
}
