/*
 * Drives AdCommandTask against the local AdServer through five cases: a first try that asks for
 * agreement and then collects, a withdrawal, a location wait that times out, a cancelled request
 * and a refused one. The task keeps its state in private statics, so each test resets or sets that
 * state by reflection. Every wait polls the main looper, because the replies arrive on background
 * threads.
 */
package net.daum.mobilead.protocol;

import static com.zaltadex.adobe.air.aneadam.AirRuntimeExample.call;
import static com.zaltadex.adobe.air.aneadam.AirRuntimeExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RelativeLayout;

import com.zaltadex.adobe.air.aneadam.AirRuntimeExample;
import com.zaltadex.adobe.air.aneadam.NativeContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.daum.mobilead.MobileAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdCommandTaskTest {
	private Activity activity;

	/** The command state is shared by every AdCommandTask: each test starts from a first try. */
	@Before
	public void setUp() throws Exception {
		activity = AirRuntimeExample.startActivity();
		setState(0, 2);
		ReflectionHelpers.setStaticField(AdCommandTask.class, "mUpdateParams", null);
		AdCommandTask.mDialogBuilder = null;
		// Emptied so that containsKey checks see only this test's requests.
		AdServer.received.clear();
	}

	private static void setState(long lastUpdatedTime, int actionType) {
		ReflectionHelpers.setStaticField(AdCommandTask.class, "mLastUpdatedTime", lastUpdatedTime);
		ReflectionHelpers.setStaticField(AdCommandTask.class, "mActionType", actionType);
	}

	private static int actionType() {
		return ReflectionHelpers.<Integer>getStaticField(AdCommandTask.class, "mActionType");
	}

	/** A banner made by the Create function, which starts its own requestCommand. */
	private MobileAdView create(String clientId) {
		// Built directly rather than through the descriptor, and without Init.
		NativeContext context = new NativeContext();
		context.setActivity(activity);
		call(context, "CreateZaltadexAdamFuction", clientId, RelativeLayout.ALIGN_PARENT_TOP);
		return context.adView;
	}

	private static void click(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstTryAsksForConsentAndAgreementLeadsToCollection() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.25);
		// The simulated fix gives the collection step a position to send.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		MobileAdView adView = create("consent-client");
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first try's request goes to checkLocInfoAgree.do.
		assertTrue(AdServer.received.containsKey("checkLocInfoAgree.do"));
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AdCommand.msgAgree, shadowOf(agreement).getMessage().toString());
		// Keeps the equality above from passing on two empty strings.
		assertFalse(AdCommand.msgAgree.isEmpty());

		click(agreement);
		runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Clicking the positive button posts the agreement as agree=true.
		assertEquals("true", AdServer.received.get("mergeLocInfoAgree.do").get("agree"));
		assertEquals(2, actionType());

		// A second task now collects: gps is setGps's joined pair, and cmd is the cmdParameters of
		// the earlier answer.
		new AdCommandTask(adView).requestCommand();
		runUntil(() -> AdServer.received.containsKey("collectLocInfo.do"));
		Map<String, String> sent = AdServer.received.get("collectLocInfo.do");
		assertEquals("37.5,127.25", sent.get("gps"));
		assertNotNull(sent.get("network"));
		assertEquals("consent=yes", sent.get("cmd"));
	}

	@Test
	public void withdrawalAsksThenSendsAndShowsTheAnswer() throws Exception {
		// A recent time with action type 4 keeps the created view's own requestCommand from
		// sending, as the last test shows, so withdrawal.do is the only request.
		setState(System.currentTimeMillis(), 4);
		AdCommandTask task = new AdCommandTask(create("withdraw-client"));
		// Set directly, because no command has set them in this test.
		AdCommand.isCanWithdrawal = true;
		AdCommand.msgWithdrawal = "Withdraw?";
		assertTrue(task.requestWithdraw());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Withdraw?", shadowOf(ask).getMessage().toString());

		click(ask);
		// Waits past the question and any progress dialog for the dialog that shows the server's
		// answer.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("withdraw-client", AdServer.received.get("withdrawal.do").get("client"));
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().isEmpty());

		// This is false now: an AdCommand parsed from the withdrawal answer, which has no
		// canWithdrawal, sets isCanWithdrawal to false.
		assertFalse(task.requestWithdraw());
	}

	@Test
	public void aLocationWaitWithoutAFixStopsListening() throws Exception {
		// Action type 3, a recent time and "gps" as the parameter to update make the created view
		// start waiting for a location fix.
		setState(System.currentTimeMillis(), 3);
		ReflectionHelpers.setStaticField(AdCommandTask.class, "mUpdateParams", new ArrayList<String>(List.of("gps")));
		LocationManager manager = activity.getSystemService(LocationManager.class);
		create("no-fix-client");
		assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		// The wait for a fix lasts 8 s, longer than one runUntil.
		runUntil(() -> shadowOf(manager).getLocationUpdateListeners().isEmpty());
		// Two waits give up to 10 s, enough for the 8 s wait to end and its listener to be
		// removed.
		runUntil(() -> shadowOf(manager).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cancelStopsTheRequest() throws Exception {
		MobileAdView adView = create("cancel-client");
		// Destroyed before the background request goes out, so nothing reaches the server.
		adView.destroy();
		// Nothing arrives, so this waits the full 5 s.
		runUntil(() -> AdServer.received.containsKey("checkLocInfoAgree.do"));
		assertNull(AdServer.received.get("checkLocInfoAgree.do"));
	}

	@Test
	public void aRefusedRequestStopsRequestsUntilAFirstTry() throws Exception {
		// An empty client id gets result 400 from the server, after which the task's action type
		// is 4.
		MobileAdView adView = create("");
		runUntil(() -> actionType() == 4);
		assertEquals(4, actionType());
		AdServer.received.clear();

		// With type 4 and a recent time, another task sends nothing during the whole 5 s wait.
		new AdCommandTask(adView).requestCommand();
		runUntil(() -> !AdServer.received.isEmpty());
		assertTrue(AdServer.received.isEmpty());

		// Time 0 makes the next request a first try again, which asks checkLocInfoAgree.do.
		setState(0, 4);
		new AdCommandTask(adView).requestCommand();
		runUntil(() -> AdServer.received.containsKey("checkLocInfoAgree.do"));
		assertTrue(AdServer.received.containsKey("checkLocInfoAgree.do"));
	}
}
