/*
 * The static helpers here are shared with the other extension and command-task tests. run walks
 * the AIR lifecycle from activity to dispose and only prints what it sees, without asserting, so a
 * wait that timed out still shows up as empty text or "dialog: none".
 */
package com.zaltadex.adobe.air.aneadam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import net.daum.mobilead.MobileAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdServer;

/**
 * Plays the AIR runtime's part, under Robolectric and against the stand-in server: loads the
 * extension through its descriptor, hands its context an activity, calls its functions by name as
 * ActionScript does and prints what it sees. Run: mvn test -Dtest=AirRuntimeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

	@Test
	public void run() throws Exception {
		Activity activity = startActivity();
		FREExtension extension = loadExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		// Set before Init; after Init the tests find this activity as stageActivity.
		context.setActivity(activity);

		call(context, "InitZaltadexAdamFuction");
		// The client id and a RelativeLayout rule that puts the banner at the parent's bottom
		// edge.
		call(context, "CreateZaltadexAdamFuction", "example-client", RelativeLayout.ALIGN_PARENT_BOTTOM);
		MobileAdView adView = ((NativeContext) context).adView;
		// Waits, for up to 5 s, for both the ad text and a dialog from the command task.
		runUntil(() -> adView.length() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
		print("created", adView);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
		call(context, "VisibleZaltadexAdamFuction", false);
		print("hidden", adView);
		call(context, "VisibleZaltadexAdamFuction", true);
		print("shown", adView);
		call(context, "DestoryZaltadexAdamFuction");
		print("destroyed", adView);

		context.dispose();
		extension.dispose();
	}

	private static void print(String what, MobileAdView adView) {
		// Idling first runs work posted to the main thread, such as layout and visibility changes,
		// before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The banner is the ad view's parent; after destroy there is none, which prints as out of
		// the layout.
		View banner = (View) adView.getParent();
		System.out.println(what + ": text \"" + adView.getText() + "\", "
				+ (adView.getVisibility() == View.VISIBLE ? "visible" : "gone") + ", "
				+ (banner == null ? "out of the layout" : "banner at y " + banner.getTop() + " to "
						+ banner.getBottom() + " of " + ((View) banner.getParent()).getHeight()));
	}

	/** Starts the stand-in server and an activity whose app holds the permissions the SDK checks. */
	public static Activity startActivity() throws Exception {
		// start is idempotent, so every test class can call this.
		AdServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Creates the initializer that the extension's descriptor names. */
	public static FREExtension loadExtension() throws Exception {
		// Reads the first initializer element of /extension.xml on the classpath; trim drops any
		// whitespace around the class name.
		String initializer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(AirRuntimeExample.class.getResourceAsStream("/extension.xml"))
				.getElementsByTagName("initializer").item(0).getTextContent().trim();
		return (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
	}

	/** Calls a function by its name, as ActionScript does. */
	public static FREObject call(FREContext context, String name, Object... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// Values are wrapped as they are, as Strings and autoboxed Integers and Booleans,
			// which the FREObject getters cast back.
			objects[i] = new FREObject(args[i]);
		}
		// An unregistered name makes get return null and the call throw NullPointerException.
		return context.getFunctions().get(name).call(context, objects);
	}

	/** Runs the main looper, while background tasks go on, until done holds or 5 s pass. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// 100 rounds with a 50 ms sleep make the 5 s; each idle runs main-thread work such as
		// onPostExecute while the AsyncTasks run on real threads.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle handles work posted during the last sleep; on a timeout this returns
		// quietly, so callers must assert the outcome themselves.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
