package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREExtension: the runtime creates the descriptor's initializer,
 * calls initialize, asks it for contexts and disposes of it at the end.
 */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
