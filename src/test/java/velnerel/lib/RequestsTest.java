/*
 * Robolectric tests that the activity carries out each static GameView request: toasts, alert
 * dialogs, started intents, gallery and camera results, game-center data, native widgets and the
 * soft keyboard. Each check follows a frame, because Device.frame also runs the main looper's
 * pending work. next runs one frame and returns the next intent the activity started.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velnerel.device.Device;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
	Intent next(Device d) {
		d.frame();
		return shadowOf(d.activity).getNextStartedActivity();
	}

	@Test
	public void eachRequestReachesItsAndroidAction() {
		Device d = Device.start();
		GameView.showBriefMsg("hello");
		d.frame();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		GameView.showMessageBox("box");
		d.frame();
		assertEquals("box", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		GameView.goURL("http://example.org/a");
		assertEquals(Uri.parse("http://example.org/a"), next(d).getData());
		GameView.goDownload("http://example.org/f.msr");
		assertEquals(Intent.ACTION_VIEW, next(d).getAction());
		GameView.goSearch();
		assertEquals(Intent.ACTION_WEB_SEARCH, next(d).getAction());
		GameView.callPhone("0123");
		Intent call = next(d);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0123", call.getDataString());
		ArmActivity.GameCenterData gc = new ArmActivity.GameCenterData();
		GameView.updateGameCenter(gc);
		d.frame();
		assertSame(gc, d.activity.gameCenter);

		final Uri[] got = { null };
		GameView.openGallery(uri -> got[0] = uri);
		assertEquals(Intent.ACTION_PICK, next(d).getAction());
		Intent picked = new Intent().setData(Uri.parse("content://media/1"));
		shadowOf(d.activity).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, picked);
		assertEquals("content://media/1", got[0].toString());
		GameView.takePicture(uri -> got[0] = uri);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, next(d).getAction());

		ArmActivity.resMsg = "macro";
		// showDialog(0) builds its alert from the static resMsg.
		d.activity.showDialog(0);
		assertEquals("macro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void widgetsAreCreatedShownAndGetTheKeyboard() {
		Device d = Device.start();
		final View[] created = { null };
		MSWidgetLayout w = new MSWidgetLayout(EditText.class, 10, 20, 100, 40).registerEventHandler(v -> created[0] = v);
		// activate creates a view of the given class, puts it in the activity's frame with the
		// layout as its LayoutParams, and passes it to the registered handler.
		w.activate();
		d.frame();
		assertTrue(created[0] instanceof EditText);
		assertSame(d.activity.frame, created[0].getParent());
		assertSame(w, created[0].getLayoutParams());
		w.setVisibility(View.GONE);
		d.frame();
		assertEquals(View.GONE, created[0].getVisibility());
		// Activating again only shows the view again: it becomes VISIBLE and the frame still has 2
		// children.
		w.activate();
		d.frame();
		assertEquals(View.VISIBLE, created[0].getVisibility());
		assertEquals(2, d.activity.frame.getChildCount());

		created[0].requestFocus();
		// showKeyboard(null) must open the soft input while the EditText has focus.
		GameView.showKeyboard(null);
		d.frame();
		assertTrue(shadowOf((android.view.inputmethod.InputMethodManager) d.activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
