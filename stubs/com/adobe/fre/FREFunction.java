package com.adobe.fre;

/** Stand-in for the AIR runtime's FREFunction: what ActionScript calls through a context. */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
