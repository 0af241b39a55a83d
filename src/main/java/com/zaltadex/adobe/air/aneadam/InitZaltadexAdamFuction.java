/*
 * Stores the context's activity in the shared stageActivity field, which Destroy and dispose later
 * clear; arguments are ignored and null returned.
 */
package com.zaltadex.adobe.air.aneadam;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitZaltadexAdamFuction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		NativeContext ncon = (NativeContext) context;			
	    ncon.stageActivity = ncon.getActivity();
		return null;
	}

}
