package com.zaltadex.adobe.air.aneadam;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NativeExtension implements FREExtension {

	@Override
	public FREContext createContext(String arg0) {
		// Every context type gets a new NativeContext; arg0 is ignored.
		return new NativeContext();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {
		
	}

}
