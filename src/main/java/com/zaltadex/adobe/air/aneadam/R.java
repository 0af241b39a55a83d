package com.zaltadex.adobe.air.aneadam;

public final class R {
	
	public static final class string {
		public static int app_name = 2130837505;
		public static int hello = 2130837504;
	}
	public static final class attr {
		
	}
}
