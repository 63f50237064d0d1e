/*
 * Robolectric tests of the video ads shown through MainActivity.myVI. One test starts the game
 * normally and checks the toast for an ad that completes and for one that is skipped. The other
 * starts with video blocked and turns the ads back on from the options page. UnityAds' finish
 * state and MS3.bBlockVideo are static, so tearDown sets both back after each test.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;

import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velnerel.device.Device;
import velnerel.lib.CtrlCheckButton;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
	@After
	public void tearDown() {
		UnityAds.setFinishState(UnityAds.FinishState.COMPLETED);
		MS3.bBlockVideo = false;
	}

	@Test
	public void introStartsTheAdsAndAShownAdReportsItsEnd() {
		Device d = Device.start().frame();
		MainActivity a = d.activity;
		assertNotNull(a.myVI);
		assertTrue(a.myVI.isAvailable());
		a.myVI.show(true);
		d.frame();
		assertEquals(a.getString(R.string.VI_Completed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.myVI.isAvailable());
		// The finish state is set before show, so the next ad ends as skipped and the skipped
		// toast is the latest one.
		UnityAds.setFinishState(UnityAds.FinishState.SKIPPED);
		a.myVI.show(true);
		d.frame();
		assertEquals(a.getString(R.string.VI_Skipped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockedAdsAreNotStartedAndAllowingThemWaitsForTheNextLaunch() {
		MS3.bBlockVideo = true;
		Device d = Device.start();
		MS3 m = (MS3) d.view;
		// the intro's first frame reads the saved options, which block the ads
		m.initialize();
		m.bBlockVideo = true;
		m.SaveConfiguration();
		m.nGameState = 0x101;
		d.frame();
		assertNull(d.activity.myVI);
		// After 3300 ms of frames the options can be tapped. The ads box starts unchecked because
		// ads are blocked; checking it clears bBlockVideo, but the toast says the change waits for
		// the next launch.
		d.waitMs(3300).frames(2);
		FrontTest.tap(d, FrontTest.OPTIONS);
		CtrlCheckButton ads = (CtrlCheckButton) m.window.getChildByID(0x040B);
		assertFalse(ads.isChecked());
		FrontTest.tapCtrl(d, ads, 0.2f, 0.5f);
		d.frames(2);
		assertFalse(MS3.bBlockVideo);
		assertEquals(d.activity.getString(R.string.OPT_enabled_on_next_launch), ShadowToast.getTextOfLatestToast());
	}
}
