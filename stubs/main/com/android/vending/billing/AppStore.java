// Stand-in for the app store's in-app purchase (a billing service is not rebuilt): a purchase
// answers unpaid, with result code 1 (canceled), unless a test has set another code; code 0 is
// paid and comes with a signature and the purchase data of the item and its payload.
package com.android.vending.billing;

import android.app.Activity;

public class AppStore {
	public interface PurchaseListener {
		void onPurchaseFinished(int nResult, String strSignature, String strPurchaseData);
	}

	static int nResult = 1;

	/** Only a test's own call sets the store's answer. */
	public static void setResult(int nCode) {
		nResult = nCode;
	}

	public static void purchase(Activity activity, final String strPID, final String strPayload,
			final PurchaseListener listener) {
		final int nCode = nResult;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strData = "{\"productId\":\"" + strPID + "\",\"developerPayload\":\"" + strPayload + "\"}";
				listener.onPurchaseFinished(nCode, nCode == 0 ? Integer.toHexString(strData.hashCode()) : null,
						nCode == 0 ? strData : null);
			}
		});
	}
}
