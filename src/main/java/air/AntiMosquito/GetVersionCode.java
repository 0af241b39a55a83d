/*
 * Prints the fixed version string 1.5.5 to standard output.
 */
package air.AntiMosquito;

public class GetVersionCode {
	
	public static void main(String arg[]){
		
		System.out.println("1.5.5");
	}

}
