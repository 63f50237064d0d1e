// Stand-in for the Unity Ads service (an ad service, not on Maven Central): initialize keeps the
// listener, it is ready once initialized, and show reports start and then the finish state.
// Only a test's own call to setFinishState changes that state.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds
{
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

	static IUnityAdsListener listener;
	static FinishState finishState = FinishState.COMPLETED;

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener)
	{
		UnityAds.listener = listener;
	}

	public static boolean isReady()
	{
		return listener != null;
	}

	public static void show(Activity activity, String placementId)
	{
		// Unlike real Unity Ads, no onUnityAdsError when not initialized.
		if (listener == null)
			return;
		listener.onUnityAdsStart(placementId);
		listener.onUnityAdsFinish(placementId, finishState);
	}

	public static void setFinishState(FinishState state)
	{
		finishState = state;
	}
}
