/*
 * Runs GetVersionCode.main with System.out captured and expects it to print 1.5.5, with
 * surrounding whitespace ignored.
 */
package air.AntiMosquito;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

	@Test
	public void printsTheVersion() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			GetVersionCode.main(new String[] { "ignored" });
		} finally {
			// Restored in finally so that a throwing main doesn't leave later tests printing into
			// the buffer.
			System.setOut(stdout);
		}
		assertEquals("1.5.5", out.toString().trim());
	}
}
