package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREObject: an ActionScript value handed to a function. The
 * runtime makes one from a value; a getter of the wrong type throws ClassCastException.
 */
public class FREObject {
	private final Object value;

	public FREObject(Object value) {
		this.value = value;
	}

	/**
	 * AIR's FREObject getters declare checked exceptions such as FRETypeMismatchException; this
	 * stub's getters declare none.
	 */
	public String getAsString() {
		return (String) value;
	}

	public int getAsInt() {
		return (Integer) value;
	}

	public boolean getAsBool() {
		return (Boolean) value;
	}
}
