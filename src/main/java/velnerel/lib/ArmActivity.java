package velnerel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * The library's activity: it holds the FrameLayout that the game view and native widgets live in,
 * and its handler carries out the requests GameView posts (see the codes in onRequest).
 */
public class ArmActivity extends Activity {
	public static Activity theActivity;
	public static String resMsg = "";
	protected FrameLayout frame;

	public static class GameCenterData {
	}

	/**
	 * The handler is on the main looper, so requests posted from any thread run on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onRequest(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// theActivity always holds the most recently created activity.
		theActivity = this;
		frame = new FrameLayout(this);
		setContentView(frame);
	}

	public GameCenterData gameCenter;	// the sign-in service is not rebuilt: its data is only kept
	MSUriReciever uriReciever;

	protected void onRequest(Message msg) {
		switch (msg.what) {
		case 0: // brief message
			Toast.makeText(this, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 3: // search
			startActivity(new Intent(Intent.ACTION_WEB_SEARCH));
			break;
		case 4: // download
		case 106: // web page
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
			break;
		case 5: // game center
			gameCenter = (GameCenterData) msg.obj;
			break;
		case 100: // call
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj)));
			break;
		case 101: { // create a native widget
			MSWidgetLayout w = (MSWidgetLayout) msg.obj;
			// A view is made anew when there is none or it was detached. Otherwise the existing
			// one is shown again.
			if (w.instance == null || w.instance.getParent() == null)
				frame.addView(w.getNewInstance(this), w);
			w.instance.setVisibility(View.VISIBLE);
			w.OnCreate();
			break;
		}
		case 102: { // show or hide a native widget
			MSWidgetLayout w = (MSWidgetLayout) msg.obj;
			if (w.instance != null)
				w.instance.setVisibility(msg.arg1);
			break;
		}
		case 103: { // keyboard for the focused widget
			View v = getCurrentFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// With no focused view, the keyboard is asked for the frame.
			imm.showSoftInput(v != null ? v : frame, InputMethodManager.SHOW_IMPLICIT, (ResultReceiver) msg.obj);
			break;
		}
		case 104: // gallery
			// Only the latest receiver is kept. A second pick or shot before the result replaces
			// it.
			uriReciever = (MSUriReciever) msg.obj;
			startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 104);
			break;
		case 105: // camera
			uriReciever = (MSUriReciever) msg.obj;
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 105);
			break;
		case 107: // message box
			new AlertDialog.Builder(this).setMessage((CharSequence) msg.obj).setPositiveButton(android.R.string.ok, null).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result never reaches the receiver.
		if ((requestCode == 104 || requestCode == 105) && resultCode == RESULT_OK && data != null && uriReciever != null)
			uriReciever.onReceive(data.getData());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps a managed dialog once made, so dialog 0 shows resMsg as it was when first
		// created.
		if (id == 0)
			return new AlertDialog.Builder(this).setMessage(resMsg).setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}
}
