/*
 * Checks the game's network mode against the stub server. The tests cover entering from the main
 * menu, the nation values read from the MainMenu page, sync, page links, the options window,
 * leaving the game, a failed request and page decoding. The menu helpers come from FrontTest,
 * whose setUp registers the media the intro and menu play. Each entry waits for the nation named
 * Arthur and for BattleNet.NL.bWait4Data to clear before it asserts anything. Game states are
 * compared as raw numbers: 0x30000 in the game, 0x200 at the menu, and 0x2000 while a pop-up is
 * up.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velnerel.device.Device;
import velnerel.device.GameServer;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.MSNetwork;

@RunWith(RobolectricTestRunner.class)
public class BattleNetTest {
	// the in-game menu's items
	static final int SYNC = 2010, RANKING = 2020, OPTIONS = 2060;

	@Before
	public void setUp() {
		// The nation name is emptied so that enter can wait for it to become Arthur again.
		new FrontTest().setUp();
		GameServer.reset();
		NationInfo.strName = "";
	}

	/**
	 * Taps a main-menu entry, waits up to 5 s until Arthur is loaded and no data is awaited, then
	 * draws three frames.
	 */
	static Device enter(int[] at) {
		Device d = FrontTest.menu();
		FrontTest.tap(d, at);
		return d.until(() -> "Arthur".equals(NationInfo.strName) && !BattleNet.NL.bWait4Data, 5000).frames(3);
	}

	static void tapId(Device d, int id) {
		// Taps the centre of the dialog's descendant that has the given id.
		FrontTest.tapCtrl(d, d.dlg().seekChildByID(id), 0.5F, 0.5F);
		d.frames(3);
	}

	static BattleNet net(Device d) {
		return ((MS3) d.view).net;
	}

	/**
	 * Waits for the request to end, then allows 1000 ms more for the page to be built.
	 */
	static Device waitPage(Device d) {
		return d.until(() -> !BattleNet.NL.bWait4Data, 5000).waitMs(1000);
	}

	@Test
	public void rankingEntersTheGameWithTheNationPage() {
		Device d = enter(FrontTest.RANKING);
		// Ranking enters state 0x30000 on game id 3, connected, after a MainMenu.asp request with
		// bOpen=0.
		assertEquals(0x30000, d.view.nGameState);
		assertEquals(3, MSNetwork.nGameID);
		assertTrue(BattleNet.NL.isConnected());
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("MainMenu.asp?bOpen=0")));
		// These values come from the stub's MainMenu page: rank 8, guild Round Table, gold -500,
		// 280 turns left, a guild image cached under 12 and one news item.
		assertEquals(8, NationInfo.nRank);
		assertEquals("Round Table", NationInfo.strGuildName);
		assertEquals(-500, NationInfo.ldGold);
		assertEquals(280, NationInfo.nLeftTurn);
		assertNotNull(BattleNet.imgGuild.loadCachedImage(12));
		assertEquals(1, net(d).notify.news.size());
		// falling gold and loyalty under 80 show their help buttons, steady castles don't
		assertTrue(net(d).right.seekChildByID(1103).bVisible);
		assertTrue(net(d).left.seekChildByID(1001).bVisible);
		assertFalse(net(d).right.seekChildByID(1101).bVisible);
		assertFalse(GameView.bDrawWaitCursor);
		// 20 turns short of full: the full-turn alarm is set
		assertNotNull(shadowOf((AlarmManager) d.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void allianceAndGlobalServerEntries() {
		// The entry at (240, 573) also uses game id 3 and opens the Alliance page. The servers
		// submenu entry at (121, 654) enters with game id 69.
		Device d = enter(new int[] { 240, 573 });
		waitPage(d);
		assertEquals(3, MSNetwork.nGameID);
		assertEquals("Alliance", net(d).page.strTitle);

		d = FrontTest.menu();
		FrontTest.tap(d, FrontTest.SERVERS);
		FrontTest.tap(d, new int[] { 121, 654 });
		d.until(() -> "Arthur".equals(NationInfo.strName), 5000);
		assertEquals(69, MSNetwork.nGameID);
		assertEquals(0x30000, d.view.nGameState);
	}

	@Test
	public void syncReloadsChangedValues() throws Exception {
		// from the main menu, out of the game
		Device m = FrontTest.menu();
		// The entry at (80, 681) loads the nation without connecting. The state stays at the
		// menu's 0x200, and the dialog gets no child 4096.
		FrontTest.tap(m, new int[] { 80, 681 });
		m.until(() -> "Arthur".equals(NationInfo.strName), 5000);
		assertEquals(0x200, m.view.nGameState);
		assertFalse(BattleNet.NL.isConnected());
		assertNull(m.dlg().getChildByID(4096));

		GameServer.reset();
		Device d = enter(FrontTest.RANKING);
		String strPage = new String(java.nio.file.Files.readAllBytes(
				java.nio.file.Paths.get("stubs/device/pages/MainMenu.txt")), StandardCharsets.UTF_8);
		// The served page is rewritten so that after sync the turns left read 250 and the gold
		// 99999. The sync request carries the old count 280 as L, and nUsedTurn is expected to be
		// 15 + 30.
		GameServer.pages.put("MainMenu", strPage.replace("<4+5+4+280+30000", "<4+5+4+250+99999"));
		tapId(d, SYNC);
		assertFalse(GameView.bDrawWaitCursor);
		d.until(() -> NationInfo.lGold == 99999, 5000);
		assertEquals(250, NationInfo.nLeftTurn);
		assertEquals(15 + 30, NationInfo.nUsedTurn);
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.contains("&L=280&")));
	}

	@Test
	public void panelHelpButtonOpensItsHelp() {
		Device d = enter(FrontTest.RANKING);
		// Help button 1103 opens a pop-up in state 0x2000 whose text includes Gold change.
		FrontTest.tapCtrl(d, net(d).right.seekChildByID(1103), 0.5F, 0.5F);
		d.frames(3);
		assertEquals(0x2000, d.view.nGameState);
		assertTrue(d.show().contains("Gold change"));
		// a page that arrives under the pop-up is shown once it closes
		net(d).linkPage("Menu.asp?ID=2020");
		d.until(() -> !BattleNet.NL.bWait4Data, 5000);
		// While the pop-up is up, the state stays 0x2000 even though the page has arrived. Once
		// the pop-up closes, the state reaches 0x30000 and the Ranking page is shown.
		assertEquals(0x2000, d.view.nGameState);
		d.until(() -> d.view.nGameState == 0x30000, 5000).frames(3);
		assertEquals("Ranking", net(d).page.strTitle);
	}

	@Test
	public void pagesOptionsAndLeaving() {
		Device d = enter(FrontTest.RANKING);
		tapId(d, RANKING);
		waitPage(d);
		BattleNet net = net(d);
		assertEquals("Ranking", net.page.strTitle);
		assertTrue(((CtrlRichTextBox) FrontTest.find(net.page, CtrlRichTextBox.class)).strTitle.contains("Merlin"));
		// the page's own link opens the next page through linkPage
		CtrlBase l = FrontTest.find(net.page, velnerel.lib.CtrlURLButton.class);
		FrontTest.tapCtrl(d, l, 0.5F, 0.5F);
		waitPage(d);
		assertEquals("Alliance", net.page.strTitle);
		// Back closes the page and leaves no CtrlWindow in the dialog.
		d.back();
		assertNull(net.page);
		assertNull(FrontTest.find(d.dlg(), CtrlWindow.class));

		tapId(d, OPTIONS);
		d.frames(2);
		// Child 0x040B is present only while the options window is open.
		assertNotNull(d.dlg().seekChildByID(0x040B));
		d.back().frames(3);
		assertNull(d.dlg().seekChildByID(0x040B));
		// a page opened under the options closes them
		tapId(d, OPTIONS);
		tapId(d, RANKING);
		waitPage(d);
		assertNull(d.dlg().seekChildByID(0x040B));
		// nState stays STEP_PAGE while a page is shown.
		assertEquals(BattleNet.STEP_PAGE, net.nState);
		d.back();

		// Back with no page open asks through a yes/no menu in state 0x2000. Tapping the menu's
		// left quarter leaves the game, returning to the menu at 0x200 disconnected.
		d.back().frames(3);
		assertEquals(0x2000, d.view.nGameState);
		CtrlMenu yesNo = (CtrlMenu) FrontTest.find(d.dlg(), CtrlMenu.class);
		FrontTest.tapCtrl(d, yesNo, 0.25F, 0.5F);
		d.frames(5);
		assertEquals(0x200, d.view.nGameState);
		assertFalse(BattleNet.NL.isConnected());
		assertTrue(d.show().contains("\"Ranking\""));
		// entering again, the in-game controls answer as on the first entry
		FrontTest.tap(d, FrontTest.RANKING);
		waitPage(d);
		// net still holds the object taken before leaving, and its page updates after the second
		// entry.
		tapId(d, RANKING);
		waitPage(d);
		assertEquals("Ranking", net.page.strTitle);
	}

	@Test
	public void aFailedRequestLeavesTheGameUsable() {
		Device d = enter(FrontTest.RANKING);
		android.content.SharedPreferences prefs = d.activity.getSharedPreferences("MSNetwork", 0);
		// The server setting points at a missing path, so the page request fails with 404. The
		// setting is restored before the asserts so that the retry below reaches the server.
		prefs.edit().putString("server", GameServer.strURL + "missing/").commit();
		tapId(d, RANKING);
		waitPage(d);
		prefs.edit().putString("server", GameServer.strURL).commit();
		assertFalse(BattleNet.NL.bWait4Data);
		assertEquals(404, BattleNet.NL.nError);
		// The failure shows a toast and leaves no page, and the next tap of Ranking works again.
		assertEquals("The server does not answer.", ShadowToast.getTextOfLatestToast());
		assertNull(net(d).page);
		tapId(d, RANKING);
		waitPage(d);
		assertEquals("Ranking", net(d).page.strTitle);
	}

	@Test
	public void decryptBufferUndoesTheServersEncoding() throws Exception {
		// GameServer.encode gives the server's form of the text. Decoding it shows the newline
		// turned into ';' and the ';' inside the text written as &#59&.
		byte[] b = GameServer.encode("<1+1000>\nNation; one");
		MSNetwork.DecryptBuffer(b, 0, b.length);
		assertEquals("<1+1000>;Nation&#59& one", new String(b, StandardCharsets.UTF_8));
	}
}
