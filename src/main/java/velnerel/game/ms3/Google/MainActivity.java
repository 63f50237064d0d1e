package velnerel.game.ms3.Google;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.android.vending.billing.AppStore;

import velnerel.game.billing.InAppVerify;
import velnerel.game.billing.NetworkResponse;
import velnerel.game.closing.QuitDialogWithIcons;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.GcmHelper;
import velnerel.lib.GameView;
import velnerel.lib.MSStoreProxy;
import velnerel.lib.VideoInterstitials;

/**
 * The game's activity: it runs MS3 in the library's frame and passes it the lifecycle and the back
 * key.
 */
public class MainActivity extends ArmActivity {
	public static MS3 mGameView = null;
	public static String strFriendUUID = "";
	public VideoInterstitials myVI = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MS3 gets the activity's handler, so GameView's requests arrive in onRequest on the main
		// thread.
		mGameView = new MS3(this, handler);
		CtrlBase.mGameView = mGameView;
		frame.addView(mGameView);
		GameView.bRunLock = false;
		new GcmHelper(this, def.GP_ProjectNumber).getRegisterationID();
		InAppVerify.checkVersion(this, false);
	}

	/**
	 * Message 1 is GameView.showPurchaseDialog: the store purchase, verified by the billing server,
	 * and its result handed to the MSStoreProxy.
	 */
	@Override
	protected void onRequest(Message msg) {
		// Any other code is handled by ArmActivity.
		if (msg.what != 1) {
			super.onRequest(msg);
			return;
		}
		final MSStoreProxy proxy = (MSStoreProxy) msg.obj;
		final InAppVerify iav = new InAppVerify(NetworkResponse.GameType.MS3, this, true);
		iav.setParam(proxy.strPID, proxy.strItemName, proxy.nPrice, true);
		iav.requestBilling(new InAppVerify.InAppProcess() {
			String strReceipt;

			@Override
			public void onReady() {
				AppStore.purchase(MainActivity.this, iav.strPID, iav.strPayload, new AppStore.PurchaseListener() {
					@Override
					public void onPurchaseFinished(int nResult, String strSignature, String strPurchaseData) {
						// The receipt is kept even when the purchase fails. The proxy gets it only
						// after the server has verified the purchase.
						strReceipt = strPurchaseData;
						// Store result 0 means bought. The billing server then verifies the
						// purchase before the proxy is told.
						if (nResult == 0)
							iav.onItemPurchaseComplete(strSignature, strPurchaseData);
						else
							iav.onError(nResult);
					}
				});
			}

			@Override
			public void onResult(InAppVerify mbv, boolean bSuccess) {
				proxy.bSuccess = bSuccess;
				if (bSuccess)
					proxy.onItemPurchaseComplete(proxy.strPID, strReceipt);
				// onClose gets true when the purchase failed.
				proxy.onClose(!bSuccess);
			}
		});
	}

	public void initVideoAds() {
		myVI = new VideoInterstitials(this) {
			@Override
			public void onCompleted(boolean bSucess) {
				GameView.showBriefMsg(bSucess ? R.string.VI_Completed : R.string.VI_Skipped);
			}
		};
		myVI.initUnityAds(def.UnityAdsID, "video");
	}

	public void Share() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " market://details?id=" + getPackageName());
		startActivity(Intent.createChooser(i, getString(R.string.app_name)));
	}

	@Override
	public void onBackPressed() {
		// The game handles back first. The quit dialog appears only if there is no view or the
		// game does not take the key.
		if (mGameView == null || !mGameView.onBackPressed())
			new QuitDialogWithIcons(this).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGameView.OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mGameView.OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameView.OnResume();
		if (myVI != null)
			myVI.onResume();
	}

	@Override
	protected void onPause() {
		// The game pauses before super.onPause, and it stops before super.onStop.
		mGameView.OnPause();
		if (myVI != null)
			myVI.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mGameView.OnStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mGameView.OnDestroy();
		// After destroy, back goes straight to the quit dialog.
		mGameView = null;
		if (myVI != null)
			myVI.onDestroy();
		super.onDestroy();
	}
}
