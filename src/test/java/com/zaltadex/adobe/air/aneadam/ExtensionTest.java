/*
 * Checks the extension the way the AIR runtime uses it: loading through the descriptor, the four
 * registered functions, where the banner is placed and whether it shows, a refused create, and
 * that destroy and dispose detach the banner and clear the context's fields. The last case
 * includes a destroy that runs before the posted attach. Listener callbacks are seen only through
 * what they print, so each test captures stdout.
 */
package com.zaltadex.adobe.air.aneadam;

import static com.zaltadex.adobe.air.aneadam.AirRuntimeExample.call;
import static com.zaltadex.adobe.air.aneadam.AirRuntimeExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import net.daum.mobilead.MobileAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Redirected before startActivity so that everything printed from here on lands in out.
		System.setOut(new PrintStream(out, true));
		activity = AirRuntimeExample.startActivity();
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/**
	 * Each call builds a fresh extension and context, with the activity set before Init as the
	 * runtime does it.
	 */
	private NativeContext context() throws Exception {
		FREExtension extension = AirRuntimeExample.loadExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(activity);
		call(context, "InitZaltadexAdamFuction");
		return (NativeContext) context;
	}

	private MobileAdView create(NativeContext context, String clientId, int rule) throws Exception {
		call(context, "CreateZaltadexAdamFuction", clientId, rule);
		// The fragment matches both didDownloadAd_AdListener and failedDownloadAd_AdListener, so
		// this returns on either outcome or after 5 s.
		runUntil(() -> out.toString().contains("DownloadAd_AdListener"));
		return context.adView;
	}

	@Test
	public void loadsThroughItsDescriptorWithAllFunctions() throws Exception {
		NativeContext context = context();
		assertSame(activity, context.stageActivity);
		assertEquals(Set.of("InitZaltadexAdamFuction", "CreateZaltadexAdamFuction", "VisibleZaltadexAdamFuction",
				"DestoryZaltadexAdamFuction"), context.getFunctions().keySet());
	}

	@Test
	public void createShowsTheAdAtTheEdgeAndVisibleHidesAndShowsIt() throws Exception {
		NativeContext context = context();
		MobileAdView adView = create(context, "test-client", RelativeLayout.ALIGN_PARENT_TOP);
		assertTrue(out.toString().contains("didDownloadAd_AdListener"));
		// The text is what getAd.do answers for this client id.
		assertEquals("Ad for test-client", adView.getText().toString());
		View banner = (View) adView.getParent();
		// ALIGN_PARENT_TOP puts the banner's top at 0; a bottom above 0 shows it was laid out with
		// a height.
		assertEquals(0, banner.getTop());
		assertTrue(banner.getBottom() > 0);

		call(context, "VisibleZaltadexAdamFuction", false);
		assertEquals(View.GONE, adView.getVisibility());
		call(context, "VisibleZaltadexAdamFuction", true);
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void createWithoutClientIdFails() throws Exception {
		// An empty client id makes the server refuse with result 400, so the listener hears a
		// failure and the text stays empty.
		MobileAdView adView = create(context(), "", RelativeLayout.ALIGN_PARENT_BOTTOM);
		assertTrue(out.toString().contains("failedDownloadAd_AdListener"));
		assertEquals("", adView.getText().toString());
	}

	@Test
	public void destroyAndDisposeTakeTheBannerOut() throws Exception {
		NativeContext context = context();
		MobileAdView adView = create(context, "test-client", RelativeLayout.ALIGN_PARENT_BOTTOM);
		call(context, "DestoryZaltadexAdamFuction");
		assertNull(adView.getParent());
		assertNull(context.adView);
		assertNull(context.stageActivity);

		// Destroy cleared stageActivity, so Init runs again before the next Create.
		call(context, "InitZaltadexAdamFuction");
		// Without the reset, the earlier print would satisfy create's wait at once.
		out.reset();
		adView = create(context, "test-client", RelativeLayout.ALIGN_PARENT_BOTTOM);
		// dispose must have the same effect on the banner and the fields as destroy.
		context.dispose();
		assertNull(adView.getParent());
		assertNull(context.adView);
		assertNull(context.stageActivity);

		// Destroyed before the posted attach has run: the banner is never attached.
		call(context, "CreateZaltadexAdamFuction", "test-client", RelativeLayout.ALIGN_PARENT_BOTTOM);
		adView = context.adView;
		call(context, "DestoryZaltadexAdamFuction");
		// Runs the attach that Create posted only now, after destroy.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(adView.getParent());
	}
}
