package com.zaltadex.adobe.air.aneadam;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NativeExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		// Every context type gets a new NativeContext; the type is ignored.
		return new NativeContext();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {
		
	}

}
