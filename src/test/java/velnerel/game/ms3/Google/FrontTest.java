/*
 * Covers the game's front end on a simulated device: the intro and its music, the Korean rating
 * screen, submenus, options, help, the version page, question windows, share and link buttons, and
 * the quit dialog. The static helpers are shared with BattleNetTest. menu starts the app and waits
 * past the intro, tap and tapCtrl press a screen point or a fraction of a control, and find walks
 * the control tree. Game states are compared as raw numbers: 0x101 for the intro, 0x200 for the
 * menu, 0x400 for options, 0x800 for help, 0x801 for the version page and 0x2000 for pop-ups.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import velnerel.device.Device;
import velnerel.game.closing.QuitDialogWithIcons;
import velnerel.game.ms3.GcmIntentService;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.MSDRMFile;

@RunWith(RobolectricTestRunner.class)
public class FrontTest {
	// centres of the main menu's buttons
	static final int[] RANKING = { 80, 573 }, SERVERS = { 400, 573 }, HELP = { 80, 627 }, OPTIONS = { 240, 627 },
			VERSION = { 400, 627 }, SHARE = { 240, 681 }, FACEBOOK = { 400, 681 };

	@Before
	public void setUp() {
		// ShadowMediaPlayer needs media info for each source it is given. Each raw track the front
		// end plays is therefore registered by its resource URI, with a 1000 ms duration and no
		// preparation delay.
		for (int r : new int[] { R.raw.fx_intro, R.raw.main, R.raw.fx_click, R.raw.fx_cancel, R.raw.fx_alarm })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + r)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static Device menu() {
		// The intro lasts about 3 s, so 3300 ms and three frames land on the main menu.
		return Device.start().waitMs(3300).frames(3);
	}

	static void tap(Device d, int[] at) {
		// Waits 1000 ms after the tap before the caller looks at the result.
		d.tap(at[0], at[1]).waitMs(1000);
	}

	/**
	 * Depth-first search that checks each child before that child's own children. It returns the
	 * first descendant of root that has the given type, or null; root itself is never tested.
	 */
	static CtrlBase find(CtrlBase root, Class<?> type) {
		for (CtrlBase c = root.getChildByIndex(0); c != null; c = c.getNext()) {
			if (type.isInstance(c))
				return c;
			CtrlBase f = find(c, type);
			if (f != null)
				return f;
		}
		return null;
	}

	static void tapCtrl(Device d, CtrlBase c, float fx, float fy) {
		// fx and fy are fractions of the control's width and height, so 0.5 and 0.5 hit its
		// centre. getScreenX and getScreenY map the control's coordinates to the screen.
		d.tap((int) c.getScreenX(c.x + c.width * fx), (int) c.getScreenY(c.y + c.height * fy));
	}

	@Test
	public void introGivesWayToTheMenuWithItsMusic() {
		Device d = Device.start().frame();
		MS3 m = (MS3) d.view;
		// Just after start, the intro state 0x101 plays fx_intro. After 3300 ms the menu state
		// 0x200 plays main on a loop.
		assertEquals(0x101, m.nGameState);
		assertEquals(R.raw.fx_intro, m.ridLast);
		d.waitMs(3300).frames(2);
		assertEquals(0x200, m.nGameState);
		assertEquals(R.raw.main, m.ridLast);
		assertTrue(((MediaPlayer) Device.field(m, "mp")).isLooping());
		assertTrue(d.show().contains("Version 1.0,Build 1"));
		assertTrue(d.show().contains("\"Ranking\""));

		// a track that ends hands over to the one queued after it, and is released once
		m.AddMMFSeq(R.raw.fx_click);
		// fx_cancel plays with fx_click queued behind it. In ASSERT mode the shadow fails on any
		// call that the finished player's state does not allow, so a second release would make the
		// test fail.
		m.playMMFRaw(R.raw.fx_cancel, false);
		MediaPlayer done = (MediaPlayer) Device.field(m, "mp");
		shadowOf(done).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		shadowOf(done).invokeCompletionListener();
		assertEquals(R.raw.fx_click, m.ridLast);

		// the game resumed behind the lock screen stays silent
		shadowOf((KeyguardManager) d.activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		d.controller.pause().resume();
		assertFalse(((MediaPlayer) Device.field(m, "mp")).isPlaying());
	}

	@Test
	public void koreanLocaleShowsTheRatingFirst() {
		// The default locale is global, so it is restored in finally for the other tests. With
		// KOREA, the intro gives way to state 0x199, and the menu follows about 3200 ms later.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try {
			Device d = Device.start().waitMs(3300).frames(2);
			assertEquals(0x199, d.view.nGameState);
			d.waitMs(3200).frames(2);
			assertEquals(0x200, d.view.nGameState);
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void subMenuUnfoldsAndGoesBack() {
		Device d = menu();
		MS3 m = (MS3) d.view;
		tap(d, SERVERS);
		assertFalse(m.mvMenu.isRoot());
		assertNotNull(m.mvMenu.getChildByID(1200));
		// A tap at the far left, at (2, 600), returns to the root menu, and so does back.
		d.tap(2, 600).waitMs(1000);
		assertTrue(m.mvMenu.isRoot());
		tap(d, SERVERS);
		d.back().waitMs(1000);
		assertTrue(m.mvMenu.isRoot());
		assertNotNull(m.mvMenu.getChildByID(1010));
	}

	@Test
	public void optionsAreSavedAndLoadedAgain() {
		Device d = menu();
		MS3 m = (MS3) d.view;
		tap(d, OPTIONS);
		assertEquals(0x400, m.nGameState);
		((CtrlDragBar) m.window.getChildByID(0x402)).OnSelChange(80);
		CtrlCheckButton war = (CtrlCheckButton) m.window.getChildByID(0x409);
		assertTrue(war.isChecked());
		tapCtrl(d, war, 0.5f, 0.5f);
		assertFalse(war.isChecked());
		d.back().waitMs(200);
		assertEquals(0x200, m.nGameState);
		assertFalse(GcmIntentService.IsEnabled(d.activity, false));
		assertTrue(GcmIntentService.IsEnabled(d.activity, true));

		MS3 again = new MS3(d.activity, GameView.mHandler);
		// bAlarmWar is set to true before loading, so a false value afterwards shows it was read
		// from the saved file.
		MS3.bAlarmWar = true;
		assertTrue(again.LoadConfiguration());
		assertEquals(80, again.volMusic);
		assertFalse(MS3.bAlarmWar);

		// a file saved before the video and Korean flags keeps its settings
		MSDRMFile old = new MSDRMFile();
		// This writes the old layout of two ints, eight booleans, an int and a string. It still
		// loads, and its first int becomes volMusic 30.
		old.open("MS3cfg", true);
		old.writeInt(30);
		old.writeInt(50);
		for (int i = 0; i < 8; i++)
			old.writeBool(true);
		old.writeInt(0);
		old.writeVarString("friend-1");
		old.close();
		assertTrue(again.LoadConfiguration());
		assertEquals(30, again.volMusic);
	}

	@Test
	public void helpListRowsExpand() {
		Device d = menu();
		MS3 m = (MS3) d.view;
		tap(d, HELP);
		assertEquals(0x800, m.nGameState);
		CtrlRTBList list = m.helplist;
		// The list has four rows, the first titled Starting out. A tap 20 px into its top selects
		// row 0 and makes that row taller than row 1.
		assertEquals(4, list.line.size());
		assertEquals("Starting out", list.line.get(0).str);
		d.tap((int) list.getScreenX(list.x + 100), (int) list.getScreenY(list.y + 20)).waitMs(600);
		assertEquals(0, list.nSelect);
		assertTrue(list.line.get(0)._height > list.line.get(1)._height);
	}

	@Test
	public void versionPageShowsTheVersion() {
		Device d = menu();
		MS3 m = (MS3) d.view;
		tap(d, VERSION);
		assertEquals(0x801, m.nGameState);
		CtrlRichTextBox rtb = (CtrlRichTextBox) find(m.window, CtrlRichTextBox.class);
		// The version page's text holds v 1.0 and Build 1, M4, and back returns to the menu.
		assertTrue(rtb.strTitle.contains("v 1.0"));
		assertTrue(rtb.strTitle.contains("Build 1, M4"));
		d.back().waitMs(200);
		assertEquals(0x200, m.nGameState);
	}

	@Test
	public void questionsAnswerTheirHandlerAndHelpClosesItself() {
		Device d = menu();
		MS3 m = (MS3) d.view;
		final int[] answer = { -1 };
		// Question 1 shows a menu in state 0x2000. Tapping its right quarter answers 1 and returns
		// to 0x200.
		m.LoadQuestion(1, n -> answer[0] = n);
		d.frames(3);
		assertEquals(0x2000, m.nGameState);
		CtrlMenu menu = (CtrlMenu) find(m.qwindow, CtrlMenu.class);
		tapCtrl(d, menu, 0.75f, 0.5f);
		d.frames(3);
		assertEquals(1, answer[0]);
		assertEquals(0x200, m.nGameState);

		m.LoadQuestion(2, n -> answer[0] = n);
		d.frames(3);
		CtrlRichTextBox rtb = (CtrlRichTextBox) find(m.qwindow, CtrlRichTextBox.class);
		tapCtrl(d, rtb, 0.5f, 0f);
		// After a tap at the top of the text box, this tap lands 2.5 thirds of the inner height
		// below the 4 px inset, the middle of the third of three equal bands. It also answers 1.
		// For example, an actual height of 98 gives y + 4 + 2.5 * 30 = y + 79.
		d.tap((int) rtb.getScreenX(rtb.x + 50), (int) rtb.getScreenY(rtb.y + 4 + 2.5f * (rtb.getActualHeight() - 8) / 3)).frames(3);
		assertEquals(1, answer[0]);

		answer[0] = -1;
		m.LoadHelp(1000);
		d.frames(3);
		assertEquals(0x2000, m.nGameState);
		// the window closes itself after 3 s of wall-clock time, and answers no earlier question
		d.until(() -> m.nGameState == 0x200, 6000);
		assertEquals(0x200, m.nGameState);
		assertEquals(-1, answer[0]);
	}

	@Test
	public void shareAndLinksStartTheirIntents() {
		Device d = menu();
		// Share starts a chooser wrapped around a SEND intent, and the link button starts a VIEW
		// of its page address.
		tap(d, SHARE);
		Intent i = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		tap(d, FACEBOOK);
		i = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://m.facebook.example/samplestudio", i.getDataString());
	}

	@Test
	public void backAtTheRootAsksToQuit() {
		Device d = menu();
		// Back at the root opens QuitDialogWithIcons, and its OK finishes the activity.
		d.back();
		assertTrue(ShadowDialog.getLatestDialog() instanceof QuitDialogWithIcons);
		ShadowDialog.getLatestDialog().findViewById(velnerel.game.closing.R.id.OK).performClick();
		assertTrue(d.activity.isFinishing());
	}
}
