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
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * The library's activity: it holds the FrameLayout that the game view and native widgets live in,
 * and its handler carries out the requests GameView posts (see the codes in handleMessage).
 */
public class ArmActivity extends Activity {
	public static Activity theActivity;
	public static String resMsg = "";
	protected FrameLayout frame;

	public static class GameCenterData {
	}

	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onRequest(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theActivity = this;
		frame = new FrameLayout(this);
		setContentView(frame);
	}

	protected void onRequest(Message msg) {
		switch (msg.what) {
		case 0: // brief message
			Toast.makeText(this, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 106: // web page
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
			break;
		case 107: // message box
			new AlertDialog.Builder(this).setMessage((CharSequence) msg.obj).setPositiveButton(android.R.string.ok, null).show();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0)
			return new AlertDialog.Builder(this).setMessage(resMsg).setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}
}
