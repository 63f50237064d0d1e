/*
 * Abstract wrapper that rotates video ads across four type slots using a static counter, so all
 * instances share one rotation. initUnityAds must run first, with a context that is an Activity,
 * because both it and show cast it. A finished Unity ad reports back through the subclass's
 * onCompleted. isAvailable moves the counter to a ready slot, and show then plays that slot and
 * advances.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public abstract class VideoInterstitials {
	
	
	static final int MAX_ADS = 4;
	private boolean bUnityAds = false;
	private String strUnityZoneID;
	private boolean bAdColony = false;
	private boolean bAdcolonyReady = false;
	
	static final int typeVungle = 0;
	static final int typeUnityAd = 1;
	static final int typeAdColony = 2;
	static final int typeChartBoost = 3;

	public boolean bResetCoolTime = true;
	static int nSerial = 0;
	private Context mContext;
	public VideoInterstitials(Context context) {
		mContext = context;
	}
	public void onResume() {
	}
	public void onPause() {
	}
	public void onDestroy() {
	}
	public abstract void onCompleted(boolean bSucess);
	public void show(boolean bResetCoolTime) {
		this.bResetCoolTime = bResetCoolTime;
		// Only the Unity slot plays anything; any other slot just advances the counter.
		if (getSequence() % MAX_ADS == typeUnityAd) {
			showUnityAds();
		} 
		nextSequence();
	}
	public boolean isAvailable() {
		// Tries each slot at most once and leaves the counter on the ready one, so the next show
		// uses it.
		for (int i = 0; i < MAX_ADS; i++) {
			if (isAvailable(getSequence() % MAX_ADS))
				return true;
			nextSequence();
		}
		return false;
	}
	private boolean isAvailable(int aType) {
		switch (aType) {
		case typeAdColony:
			return (bAdColony && bAdcolonyReady);
		case typeUnityAd:
			return (bUnityAds && UnityAds.isReady());
		default:
			return false;
		}
	}
	private int getSequence() {
		return nSerial;
	}
	private void nextSequence() {
		nSerial++;
	}
	public void initUnityAds(String strAppID,String strUnityZone) {
		// A second call is ignored and the first zone ID is kept.
		if (bUnityAds)
			return;
		bUnityAds = true;
		strUnityZoneID = strUnityZone;
		UnityAds.initialize(((Activity)mContext), strAppID, new IUnityAdsListener() {
			@Override
			public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
			}

			@Override
			public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
				// Reports true only for a completed view; any other finish state reports false.
				onCompleted(state == UnityAds.FinishState.COMPLETED);
			}

			@Override
			public void onUnityAdsReady(String placementId) {
				return;
			}

			@Override
			public void onUnityAdsStart(String placementId) {
				return;
			}
		});
	}
	private void showUnityAds() {
		UnityAds.show(((Activity) mContext), strUnityZoneID);
	}

	
	}
