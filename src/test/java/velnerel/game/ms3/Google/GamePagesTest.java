/*
 * Robolectric tests that drive the running game through Device into the nation pages reached from
 * the ranking screen, and check each page by its controls, the requests sent to GameServer,
 * painted pixels and game-state numbers. Each test starts from BattleNetTest's setup and then
 * calls enter, which hands back both the Device and that device's BattleNet. From there, tapLink,
 * openNewsLink and answer move between pages and pop-ups, and paint renders one control off screen
 * so its pixels can be read. The tests share static state in NationInfo and GameServer.requests,
 * and infoButtonsCountDownThenClear sets tmDTServer back to 0 when it passes.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import velnerel.device.Device;
import velnerel.device.GameServer;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlURLButton;
import velnerel.lib.GameView;
import velnerel.lib.Image;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePagesTest {
	@Before
	public void setUp() {
		// Reuses BattleNetTest's setup, so every test here starts from the same prepared state as
		// those tests.
		new BattleNetTest().setUp();
	}

	/**
	 * The method's result is the BattleNet of the device, so the Device itself comes back through
	 * out[0]; callers pass a new Device[1] and read d[0].
	 */
	static BattleNet enter(Device[] out) {
		Device d = BattleNetTest.enter(FrontTest.RANKING);
		out[0] = d;
		return BattleNetTest.net(d);
	}

	static void tapLink(Device d, BattleNet net, String strLabel) {
		// Walks only the page's first-level children by getNext and taps the first CtrlURLButton
		// whose title equals strLabel, then waits for the page it loads; a link nested deeper is
		// not found and the test fails.
		for (CtrlBase c = net.page.getChildByIndex(0); c != null; c = c.getNext())
			if (c instanceof CtrlURLButton && strLabel.equals(c.strTitle)) {
				FrontTest.tapCtrl(d, c, 0.5F, 0.5F);
				BattleNetTest.waitPage(d);
				return;
			}
		fail("no link " + strLabel);
	}

	/** Opens the in-game News page and follows its link strLabel. */
	static void openNewsLink(Device d, BattleNet net, String strLabel) {
		// Taps the control with id 2040 and waits for its page before looking for the link,
		// because tapLink only searches the page that is loaded at that moment.
		BattleNetTest.tapId(d, 2040);
		BattleNetTest.waitPage(d);
		tapLink(d, net, strLabel);
	}

	/** Picks answer nResult of the open question pop-up. */
	static void answer(Device d, int nResult) {
		((CtrlRichTextBox) FrontTest.find(((MS3) d.view).qwindow, CtrlRichTextBox.class)).OnSelChange(nResult);
	}

	/**
	 * Draws the control into a new ARGB_8888 image of its own width and height, and the tests read
	 * its pixels relative to that image's top left.
	 */
	static Bitmap paint(CtrlBase c) {
		Image img = Image.createImage(c.width, c.height, Bitmap.Config.ARGB_8888);
		c.OnPaint(img.getGraphics());
		return img.bmp;
	}

	@Test
	public void buildBarsSpendTurnsAndLandAndDemolishKeepsTenTowns() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		// Tapping the pie opens the build page, whose bars and counters are then checked before
		// and after a drag.
		FrontTest.tapCtrl(d[0], net.pie, 0.5F, 0.5F);
		BattleNetTest.waitPage(d[0]);
		CtrlBuild build = net.build;
		// the page holds the five bars and the summary line under them, and ends at the menu
		assertTrue(build.height >= 5 * 56 + GameView.FNT_HEIGHT);
		assertEquals(net.mvMenu.y, net.page.y + net.page.height, 0.5F);
		assertEquals(0, build.nUsingTurn);
		assertEquals(5000 - 815, build.nWasteLand);
		assertEquals(200, build.bar[4].nVMax);
		CtrlDragBar farm = build.bar[0];
		// Puts the finger on the farm knob's centre: the value 800 lies at 800/2000 of the width
		// less the 32-pixel knob, plus 16. For example, a 332-wide bar gives x + 800*300/2000 + 16
		// = x + 136.
		float xKnob = farm.x + 800 * (farm.width - 32) / 2000 + 16;
		d[0].drag((int) farm.getScreenX(xKnob), (int) farm.getScreenY(farm.y + 28),
				(int) farm.getScreenX(farm.x + farm.width - 2), (int) farm.getScreenY(farm.y + 28));
		// Dragging to two pixels short of the right end takes the bar to its maximum, 2000.
		// Raising farm from 800 to 2000 adds 1200, so waste land drops by exactly 1200, from
		// 5000-815 to 5000-2015, and 120 turns are used.
		assertEquals(2000, farm.nSelect);
		assertEquals(120, build.nUsingTurn);
		assertEquals(5000 - 2015, build.nWasteLand);
		// the castles may only use the 160 turns left
		assertEquals(30 + 160, build.bar[4].nVMax);
		// the castles' own turns count once, so choosing 70 more leaves their range as it was
		build.bar[4].OnSelChange(100);
		assertEquals(30 + 160, build.bar[4].nVMax);

		tapLink(d[0], net, "Build");
		// Waits until the last request sent to GameServer starts with MainMenu, so the build
		// request has gone out before the next step.
		d[0].until(() -> GameServer.requests.get(GameServer.requests.size() - 1).startsWith("MainMenu"), 5000);
		// a tap while the nation page is still coming is not taken
		BattleNetTest.waitPage(d[0]);
		// Checks the exact query string sent, which begins with the farm value 2000 chosen above
		// and ends with the castle value 100 set through OnSelChange.
		assertTrue(GameServer.requests.contains("Build.asp?S=2000,12,2,1,100"));

		FrontTest.tapCtrl(d[0], net.pie, 0.5F, 0.5F);
		BattleNetTest.waitPage(d[0]);
		// The same build page, reopened through the Demolish link, is in demolish mode: bConstruct
		// is false and the lower limits change, with bar 1 held at 10 or more and bar 2 free down
		// to 0.
		tapLink(d[0], net, "Demolish");
		assertFalse(net.build.bConstruct);
		assertEquals(10, net.build.bar[1].nVMin);
		assertEquals(0, net.build.bar[2].nVMin);
	}

	@Test
	public void thePieFollowsTheLandSplit() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		// Sets the land split directly before painting: 500 of 1000 is farm, which is half the
		// circle, 250 is town, which is a quarter, and barracks and market are 0.
		NationInfo.nLand = 1000;
		NationInfo.nFarm = 500;
		NationInfo.nTown = 250;
		NationInfo.nBarrack = 0;
		NationInfo.nMarket = 0;
		Bitmap bmp = paint(net.pie);
		// s is the pie's height, used for both sides, and c is its centre; the probes lie s/4 to
		// the right of the centre and s/5 along each diagonal, inside the circle.
		int s = (int) net.pie.height, c = s / 2;
		// half farm (right, from noon), a quarter town (bottom left), nothing after
		assertEquals(0x8000, bmp.getPixel(c + s / 4, c) & 0xFFFFFF);
		assertEquals(0xa0f3, bmp.getPixel(c - s / 5, c + s / 5) & 0xFFFFFF);
		assertNotEquals(0xa0f3, bmp.getPixel(c - s / 5, c - s / 5) & 0xFFFFFF);
	}

	@Test
	public void aGeneralsFaceFollowsHisIdInRichText() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		openNewsLink(d[0], net, "Generals");
		CtrlRichTextBox rtb = (CtrlRichTextBox) FrontTest.find(net.page, CtrlRichTextBox.class);
		Bitmap bmp = paint(rtb);
		// The pixel 30,80 beyond a 4-pixel offset must be bright in all three channels, with red
		// above 200, green above 170 and blue above 130.
		int rgb = bmp.getPixel(4 + 30, 4 + 80);
		assertTrue(Color.red(rgb) > 200 && Color.green(rgb) > 170 && Color.blue(rgb) > 130);
		PNGList png = (PNGList) d[0].view.png;
		// The same arguments given twice must give equal bitmaps, while changing the second
		// argument from 12 to 14 must give a different one.
		assertTrue(png.prepareImages(16, 12).bmp.sameAs(png.prepareImages(16, 12).bmp));
		assertFalse(png.prepareImages(16, 12).bmp.sameAs(png.prepareImages(16, 14).bmp));
	}

	@Test
	public void theWarReportScrollsAndRevealsItsTactic() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		openNewsLink(d[0], net, "War report");
		assertEquals(0x2000, d[0].view.nGameState);
		// double speed
		answer(d[0], 1);
		d[0].frames(3);
		assertEquals(0x30000, d[0].view.nGameState);
		CtrlTextShow report = net.report;
		// The chosen speed sets the report's velocity to 4 times view.rY.
		assertEquals(4 * d[0].view.rY, report.fVelocity, 0.001);
		// The cover's mask appears some frames after the report starts, so the test waits for it
		// in real time and then expects 8 points.
		d[0].until(() -> net.cover.maskImg != null, 5000);
		assertEquals(8, net.cover.maskImg.getPointCount());
		assertTrue(report.nLastLine >= 1);
		// Holding a touch down pauses the scrolling and lifting it resumes; Device.touch runs one
		// frame after each event.
		d[0].touch(android.view.MotionEvent.ACTION_DOWN, 240, 420);
		assertTrue(report.bPaused);
		d[0].touch(android.view.MotionEvent.ACTION_UP, 240, 420);
		assertFalse(report.bPaused);
		// Back closes the report: the page's report becomes null and the dialog no longer holds
		// the lines control.
		d[0].back();
		assertNull(net.report);
		assertNull(d[0].dlg().getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES));
		// back while the speed is asked closes the report; the answer then does nothing
		openNewsLink(d[0], net, "War report");
		d[0].back();
		answer(d[0], 1);
		d[0].frames(3);
		assertEquals(0x30000, d[0].view.nGameState);
		assertNull(net.report);
	}

	@Test
	public void theWarPictureShowsInsideItsFrame() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		openNewsLink(d[0], net, "War report");
		answer(d[0], 1);
		// Waits until the mask exists and no next image is pending, so imgRender holds the
		// finished picture.
		d[0].until(() -> net.cover.maskImg != null && net.cover.imgNext == null, 10000);
		// imgRender is not public, so Device.field reads it by reflection, searching the
		// superclasses as well.
		Bitmap bmp = ((Image) Device.field(net.cover, "imgRender")).bmp;
		// the middle shows the picture: neither black nor the frame's colour at the corner (dithered)
		int rgb = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2), frame = bmp.getPixel(1, 1);
		// A sum of the three channels above 64 rules out black.
		assertTrue(Color.red(rgb) + Color.green(rgb) + Color.blue(rgb) > 64);
		assertTrue(Math.abs(Color.red(rgb) - Color.red(frame)) + Math.abs(Color.green(rgb) - Color.green(frame))
				+ Math.abs(Color.blue(rgb) - Color.blue(frame)) > 64);
	}

	@Test
	public void infoButtonsCountDownThenClear() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		// Both buttons are looked up by id among the dialog's children.
		CtrlInfoButton tax = (CtrlInfoButton) d[0].dlg().getChildByID(4096);
		CtrlInfoButton fest = (CtrlInfoButton) d[0].dlg().getChildByID(4097);
		d[0].frames(2);
		assertEquals("5 turns", tax.strInfo);
		assertEquals(CtrlInfoButton.TIME, fest.nInfoType);
		assertTrue(fest.strInfo.endsWith("d"));
		FrontTest.tapCtrl(d[0], tax, 0.5F, 0.5F);
		assertEquals("Taxes are collected when the turns run out.", ShadowToast.getTextOfLatestToast());
		// The offset is computed from the current time so that currentTimeMillis plus tmDTServer
		// equals 4102444800 seconds, in ms, plus one hour, wherever the test runs. Together with
		// 20 used turns, this makes checkType drop both buttons to NONE.
		NationInfo.nUsedTurn = 20;
		NationInfo.tmDTServer = 4102444800L * 1000 - System.currentTimeMillis() + 3600 * 1000;
		tax.checkType();
		fest.checkType();
		assertEquals(CtrlInfoButton.NONE, tax.nInfoType);
		assertEquals(CtrlInfoButton.NONE, fest.nInfoType);
		// NationInfo is static, so the offset is reset here or it would carry into later tests.
		NationInfo.tmDTServer = 0;
	}

	@Test
	public void aListRowExpandsAndCollapses() {
		Device[] d = new Device[1];
		BattleNet net = enter(d);
		openNewsLink(d[0], net, "Events");
		CtrlRTBList list = (CtrlRTBList) FrontTest.find(net.page, CtrlRTBList.class);
		float h = list.getActualHeight();
		// tapCtrl takes fractions of the control's size, so 28F / list.height turns 28 pixels
		// below the top into one; this tap selects row 0.
		FrontTest.tapCtrl(d[0], list, 0.5F, 28F / list.height);
		// Lets 500 ms of frames pass before checking; the second tap on the same row then gives
		// nSelect -1.
		d[0].waitMs(500);
		assertEquals(0, list.nSelect);
		assertTrue(list.getActualHeight() > h);
		FrontTest.tapCtrl(d[0], list, 0.5F, 28F / list.height);
		d[0].waitMs(500);
		assertEquals(-1, list.nSelect);
	}
}
