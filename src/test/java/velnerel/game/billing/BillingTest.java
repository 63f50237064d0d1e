/*
 * Drives the in-app billing flow on a simulated device against a stub game server and a store
 * stub. The server replies to request paths with the pages the test puts in GameServer.pages and
 * logs each request in GameServer.requests. AppStore.setResult picks how the store ends a
 * purchase. setUp resets the stub server, forgets the last version check and sets the store result
 * back to 1, and tearDown sets it back to 1 again. The tests cover parsing of the version reply, a
 * retried version check, purchases that fail at the store or at verification, a verified purchase
 * handed to the game, and the error-report and review helpers.
 */
package velnerel.game.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.AppStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import velnerel.device.Device;
import velnerel.device.GameServer;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.MSStoreProxy;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Before
	public void setUp() {
		GameServer.reset();
		// The version-check state is static and outlives a test, so it is cleared here to make
		// each Device.start check the version again.
		InAppVerify.bVersionChecked = false;
		InAppVerify.versionChecking = null;
		AppStore.setResult(1);
	}

	@After
	public void tearDown() {
		AppStore.setResult(1);
	}

	/**
	 * Waits up to 5000 ms for a showing alert dialog and returns its message, or null if none
	 * came. It reads only the latest dialog, so a test that expects a second message resets
	 * ShadowAlertDialog first.
	 */
	static String latestMessage(Device d) {
		d.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg == null ? null : shadowOf(dlg).getMessage().toString();
	}

	@Test
	public void versionRepliesAskForUpdatesAndCarryParameters() {
		// The first line answers the version question: true brings the update message and false
		// the unsupported one. Each later line is a name=value parameter. A line with a second
		// '=', such as broken=a=b, is not taken, so its default comes back, as does the default
		// for a name that is absent.
		GameServer.pages.put("InApp/version_verify", "true\nnShop=3\nstrNotice=hello\nbroken=a=b\n");
		Device d = Device.start();
		assertEquals("A new version is available.", latestMessage(d));
		// The request names the package hex-encoded as PID, followed by VC=31.
		assertTrue(GameServer.requests.get(0).startsWith("InApp/version_verify.asp?PID="
				+ NetworkResponse.HexEncode(d.activity.getPackageName()) + "&VC=31"));
		assertTrue(InAppVerify.isAppParamReady());
		assertEquals(3, InAppVerify.getAppParam("nShop", 0));
		assertEquals("hello", InAppVerify.getAppParam("strNotice", "x"));
		assertEquals("x", InAppVerify.getAppParam("broken", "x"));
		assertEquals(7, InAppVerify.getAppParam("missing", 7));

		// Resetting the dialog shadow and running setUp again makes the second start check the
		// version afresh instead of keeping the first answer.
		ShadowAlertDialog.reset();
		setUp();
		GameServer.pages.put("InApp/version_verify", "false\n");
		d = Device.start();
		assertEquals("This version is no longer supported. Please update.", latestMessage(d));
	}

	@Test
	public void aFailedVersionCheckCanRunAgain() {
		Device d = Device.start();
		d.until(InAppVerify::isAppParamReady, 5000);
		// Clearing the flag lets checkVersion run again on the same activity.
		InAppVerify.bVersionChecked = false;
		android.content.SharedPreferences prefs = d.activity.getSharedPreferences("MSNetwork", 0);
		// The billing setting now points at a path the stub lacks, so this check fails.
		// versionChecking goes back to null when the check ends, and the parameters stay unready.
		prefs.edit().putString("billing", GameServer.strURL + "missing/").commit();
		InAppVerify.checkVersion(d.activity, false);
		d.until(() -> InAppVerify.versionChecking == null, 5000);
		assertFalse(InAppVerify.isAppParamReady());
		// With the address restored, a second check succeeds and loads nShop=4, so a failed check
		// does not block a later one.
		prefs.edit().putString("billing", GameServer.strURL).commit();
		GameServer.pages.put("InApp/version_verify", "latest\nnShop=4\n");
		InAppVerify.checkVersion(d.activity, false);
		d.until(InAppVerify::isAppParamReady, 5000);
		assertEquals(4, InAppVerify.getAppParam("nShop", 0));
	}

	/** Enters the game, opens the shop and buys its first item, ms3_001. */
	static CtrlBase buy(Device[] out) {
		// Waits past the 3300 ms intro, taps (80, 573) until the nation named Arthur is loaded,
		// then taps (62, 735) and allows 1000 ms.
		Device d = Device.start().waitMs(3300).frames(3);
		out[0] = d;
		d.tap(80, 573).until(() -> velnerel.game.ms3.Google.NationInfo.strName.equals("Arthur"), 5000).frames(3);
		d.tap(62, 735).waitMs(1000);
		CtrlBase rtb = null;
		// The item is the rich text box found as the second child of a child of the dialog's first
		// child. If several match, the last one wins.
		for (CtrlBase w = d.dlg().getChildByIndex(0); w != null; w = w.getNext())
			if (w.getChildByIndex(0) != null && w.getChildByIndex(0).getNext() instanceof CtrlRichTextBox)
				rtb = w.getChildByIndex(0).getNext();
		// The tap lands 100 px into the box and half a line below its 4 px top inset, so it falls
		// on the first line. For example, with a line height of 30 it lands at y + 4 + 15.
		int hLine = (Integer) Device.field(rtb, "nLineHeight");
		d.tap((int) rtb.getScreenX(rtb.x + 100), (int) rtb.getScreenY(rtb.y + 4 + hLine / 2));
		return rtb;
	}

	@Test
	public void unpaidPurchasesFailWithTheirMessages() {
		Device[] d = new Device[1];
		buy(d);
		// With the default store result 1, the purchase ends as canceled after InApp/ready.asp
		// alone. Neither a verify request nor a Shop.asp call reaches the server.
		assertEquals("The purchase was canceled.", latestMessage(d[0]));
		assertTrue(GameServer.requests.contains("InApp/ready.asp"));
		assertFalse(GameServer.requests.stream().anyMatch(r -> r.startsWith("InApp/verify") || r.startsWith("Shop.asp")));

		// a proxy of the test's own sees how the purchase closes
		boolean[] bClosed = new boolean[2];
		MSStoreProxy proxy = new MSStoreProxy() {
			@Override
			public void onItemPurchaseComplete(String strPID, String strReceipt) {
				fail();
			}

			@Override
			public void onClose(boolean bFail) {
				bClosed[0] = true;
				bClosed[1] = bFail;
			}
		};
		proxy.strPID = proxy.strItemName = "ms3_002";
		proxy.nPrice = 3000;
		ShadowAlertDialog.reset();
		// Store result 3 ends at once with the unavailable message and closes the proxy with bFail
		// true and bSuccess false.
		AppStore.setResult(3);
		GameView.showPurchaseDialog(proxy);
		assertEquals("The store is not available.", latestMessage(d[0]));
		assertTrue(bClosed[0] && bClosed[1] && !proxy.bSuccess);
		// paid at the store, but the billing server doesn't verify it
		ShadowAlertDialog.reset();
		bClosed[0] = false;
		// This test registers no InApp/verify page, so verification fails and onClose again
		// reports a failure.
		AppStore.setResult(0);
		GameView.showPurchaseDialog(proxy);
		assertEquals("The purchase could not be verified.", latestMessage(d[0]));
		assertTrue(bClosed[0] && bClosed[1]);
	}

	@Test
	public void aPaidPurchaseIsVerifiedAndHandedToTheGame() {
		// Store result 0, together with a verify page that answers 0, is the path that succeeds.
		AppStore.setResult(0);
		GameServer.pages.put("InApp/verify", "0");
		Device[] d = new Device[1];
		buy(d);
		assertEquals("Thank you for purchasing ms3_001.", latestMessage(d[0]));
		// The game's own Shop.asp request, which carries the product as P, comes after the
		// thank-you message and not at the same moment, so the test waits for it.
		d[0].until(() -> GameServer.requests.stream().anyMatch(r -> r.startsWith("Shop.asp?P=ms3_001&R=")), 5000);
		String strVerify = GameServer.requests.stream().filter(r -> r.startsWith("InApp/verify.asp")).findFirst().get();
		// The verify request is logged with its body after a newline. The query holds game type
		// MS3 and P=1000, and the body holds JSON that names the product id.
		assertTrue(strVerify.startsWith("InApp/verify.asp?GT=MS3&P=1000\n"));
		assertTrue(strVerify.contains("\"productId\":\"ms3_001\""));
	}

	@Test
	public void requestsReportsAndReview() {
		Device d = Device.start();
		InAppVerify iav = new InAppVerify(NetworkResponse.GameType.MS3, d.activity, true);
		InAppVerify.InAppProcess cb = new InAppVerify.InAppProcess() {
			public void onReady() {
			}

			public void onResult(InAppVerify mbv, boolean bSuccess) {
			}
		};
		// requestBilling throws before setParam has given it a product, and it also throws when
		// handed a null callback.
		assertThrows(RuntimeException.class, () -> iav.requestBilling(cb));
		iav.setParam("ms3_001", "ms3_001", 1000, true);
		assertThrows(RuntimeException.class, () -> iav.requestBilling(null));

		// The report goes to InApp/error_report.asp with the package name and the message in its
		// body, each followed by CRLF.
		InAppVerify.reportError(d.activity, "boom");
		d.until(() -> GameServer.requests.contains("InApp/error_report.asp\n" + d.activity.getPackageName() + "\r\nboom\r\n"), 5000);
		assertTrue(GameServer.requests.contains("InApp/error_report.asp\n" + d.activity.getPackageName() + "\r\nboom\r\n"));

		boolean[] bResult = new boolean[1];
		// The looper is idled before the click so the dialog is showing, and after it so the click
		// is handled. The positive button then starts a view of the package's details URI and
		// hands true to the callback.
		InAppVerify.showReviewDialog("velnerel.game.ms3.Google", b -> bResult[0] = b);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(d.activity).getNextStartedActivity();
		assertEquals("market://details?id=velnerel.game.ms3.Google", i.getDataString());
		assertTrue(bResult[0]);
	}
}
