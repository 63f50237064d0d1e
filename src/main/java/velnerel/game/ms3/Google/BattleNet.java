package velnerel.game.ms3.Google;

import android.net.Uri;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlURLButton;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSStoreProxy;
import velnerel.lib.MSTextFile;

/**
 * The online game: the link to the game server and the in-game screen, which lives in MS3's dlg
 * while MS3 is in state 0x30000. A server page is scenes: <1+kind> with its title line (kind 1000
 * is the nation page that NationInfo.updateData reads), <2> rich text, <3> links as label and path
 * line pairs (a "%S" in a path stands for the build panel's selection), <4+...> the common data of
 * NationInfo.updateCommon, <5> news lines and <6+id> a guild emblem in base64. Other pages may hold
 * <20> a war report, <30+bBuild+...> the build panel (its arguments from 1 on as CtrlBuild reads
 * them) or <33> list rows as title and contents line pairs; the nation page may hold <32> to <36>
 * info buttons (+id+image+edge+end turn+start+end server time, title and help lines).
 */
public class BattleNet {
	static final int STEP_ENTER = 0;		// the screen is built on the next frame
	static final int STEP_PAGE = 1;			// a server page is open
	static final int STEP_OPTION = 2;		// the in-game options
	static final int STEP_REPORT = 3;		// a war report scrolls
	static final int STEP_TOP = 0x10000;	// nothing open, or outside the game

	public static MSNetwork NL = null;
	public static ImagePool imgGuild = new ImagePool();
	MS3 app;
	int nState = STEP_TOP;
	NationInfo my = new NationInfo();
	CtrlLeft left;
	CtrlRight right;
	CtrlTown town = new CtrlTown();
	CtrlNotification notify = new CtrlNotification();
	CtrlWMMenu mvMenu = null;
	CtrlWindow page = null;
	CtrlBuild build = null;
	CtrlBuilding pie = null;
	CtrlImageShow cover = null;
	CtrlTextShow report = null;
	boolean bRequest = false;		// a request of this screen is out
	String strNext = null;			// the page to open once the nation page is in

	public BattleNet(MS3 app) {
		this.app = app;
		NL = new MSNetwork();
		// A sync from the main menu is taken when it arrives, since only the game polls.
		NL.onDone = new MSEventHandler() {
			@Override
			public void onResult(int nResult) {
				if (!NL.isConnected())
					update();
			}
		};
	}

	/**
	 * nGame is the game id; bit 28 opens the alliance page once in.
	 */
	public void EnterBattleNet(int nGame) {
		// Only the low 24 bits are the game id. For example, 0x10000005 enters game 5 and then
		// opens the alliance page.
		MSNetwork.nGameID = nGame & 0xFFFFFF;
		if (!NL.connect()) {
			GameView.showBriefMsg(GameView.getStringArray(R.array.ms_msg_NetworkError)[0]);
			return;
		}
		// update loads this page only after the nation page has arrived.
		strNext = (nGame & 0x10000000) != 0 ? "Menu.asp?ID=2030" : null;
		nState = STEP_ENTER;
		app.callState(def.GAME_BATTLENET);
		// The wait cursor shows until update takes the nation page.
		load(NationInfo.getURL(), true);
	}

	void buildScreen() {
		float w = GameView.ASW, h = GameView.ASH;
		// Every entry rebuilds the children. mvMenu is made once and kept, so doAction runs only
		// on the first entry.
		app.dlg.removeChildren();
		my.setBounds(0, 0, w, 150);
		town.setBounds(0, 150, w, h * 0.68F - 150);
		left = new CtrlLeft(this, 1000);
		left.setBounds(0, 190, 200, 300);
		right = new CtrlRight(this, 1100);
		right.setBounds(w - 200, 190, 200, 300);
		notify.setBounds(0, 150, w, 30);
		notify.setVisiblePosition(180, 150);
		notify.setVisible(false);
		if (mvMenu == null) {
			mvMenu = new CtrlWMMenu(menuHandler, 2, PNGList.MSR_Icons);
			mvMenu.setSubStyle(1);
			// The menu takes the bottom 32% of the screen, and town fills from y 150 down to the
			// menu's top.
			mvMenu.setBounds(0, h * 0.68F, w, h * 0.32F);
			mvMenu.doAction(5, 1000);
		}
		app.dlg.addChild(town);
		app.dlg.addChild(left);
		app.dlg.addChild(right);
		app.dlg.addChild(my);
		app.dlg.addChild(notify);
		app.dlg.addChild(mvMenu);
		nState = STEP_TOP;
	}

	/**
	 * In-game menu items open the server page Menu.asp?ID=<id>, except sync, options and leave.
	 */
	CtrlWMMenu.MenuHandler menuHandler = new CtrlWMMenu.MenuHandler() {
		@Override
		public boolean onPreOpen(CtrlWMMenu menu, int node) {
			switch (node) {
			case 2010:
				doCommand(777, null);
				break;
			case 2050:
				showShop();
				break;
			case 2060:
				closePage();
				app.nScene = 0;
				nState = STEP_OPTION;
				break;
			case 2099:
				doQuitAction();
				break;
			default:
				linkPage("Menu.asp?ID=" + node);
			}
			return false;
		}

		@Override
		public void onPostOpen(CtrlWMMenu menu, int node) {
		}

		@Override
		public boolean isThisAvail(CtrlWMMenu menu, CtrlWMMenu.MenuItem mi) {
			return true;
		}
	};

	void load(String strPath, boolean bWait) {
		// Only one request is out at a time. A load while one waits is dropped, not queued.
		if (NL.bWait4Data)
			return;
		bRequest = true;
		GameView.showWaitCursor(bWait);
		NL.request(strPath);
	}

	/**
	 * 777 is sync: the nation page again, without the wait cursor.
	 */
	public void doCommand(int nCommand, String strParam) {
		// Any other command is ignored.
		if (nCommand == 777)
			load(NationInfo.getURL(), false);
	}

	/**
	 * "//<id>" is a help of txtDlg/100.txt; any other path is a server page.
	 */
	public void linkPage(String strLink) {
		// "%S" is replaced with the build panel's selection. With no selection the page closes and
		// nothing is sent. After the send, the nation page is fetched again.
		if (build != null && strLink.contains("%S")) {
			String strSel = build.toString();
			if (strSel == null) {
				return2TopMenu();
				return;
			}
			strLink = strLink.replace("%S", strSel);
			strNext = NationInfo.getURL();
		}
		// For example, "//12" opens help 12.
		if (strLink.startsWith("//"))
			app.LoadHelp(Integer.parseInt(strLink.substring(2)));
		else
			load(strLink, true);
	}

	/**
	 * Takes the page that arrived, or tells of a request that failed.
	 */
	synchronized void update() {
		// update is called every frame and from NL.onDone, and it does nothing until this screen's
		// request is answered.
		if (!bRequest || NL.bWait4Data)
			return;
		// bRequest is cleared before handling, so the strNext load below can start a new request.
		bRequest = false;
		GameView.showWaitCursor(false);
		MSTextFile txt = NL.takeResult();
		if (txt == null) {
			// The first message is used when nError is negative, the second otherwise.
			GameView.showBriefMsg(GameView.getStringArray(R.array.ms_msg_NetworkError)[NL.nError < 0 ? 0 : 1]);
			return;
		}
		// The emblem is stored first, so the page shown below can already draw it.
		if (txt.readScene(6)) {
			int id = txt.getIntArg(0);
			Image img = Image.createImage(txt);
			if (img != null)
				imgGuild.storeImage(id, img);
		}
		// The header takes the nation page even outside the game screen. The controls that
		// updateNation adds to dlg follow only while the game screen is shown.
		boolean bNation = txt.readScene(1) && txt.getIntArg(0) == 1000;
		if (bNation)
			my.updateData(txt);
		if (bNation && app.nGameState == def.GAME_BATTLENET)
			updateNation(txt);
		my.updateCommon(txt);
		if (txt.readScene(5))
			for (String s = txt.readNextLine(); s != null; s = txt.readNextLine())
				if (s.length() > 0)
					notify.addNews(s);
		// last, as the war report keeps reading the page
		if (!bNation && app.nGameState == def.GAME_BATTLENET) {
			if (txt.readScene(20))
				showReport(txt);
			else
				showPage(txt);
		}
		if (left != null) {
			left.invalidate();
			right.invalidate();
		}
		// strNext is cleared before loading, so a chained page opens once.
		if (strNext != null) {
			String str = strNext;
			strNext = null;
			load(str, true);
		}
	}

	/**
	 * The land pie, a button of the title bar that opens the build page, and the info buttons.
	 */
	void updateNation(MSTextFile txt) {
		if (pie == null) {
			pie = new CtrlBuilding(null, "");
			pie.registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public boolean onClick(CtrlBase c) {
					linkPage("Menu.asp?ID=3001");
					return true;
				}
			});
		}
		// its own place over the title bar, as its paint clears the whole bitmap it draws in
		app.dlg.addChild(pie);
		my.positionCtrl(0, pie);
		pie.invalidate();
		// Scenes 32 to 36 each hold at most one info button.
		for (int i = 0; i < 5; i++) {
			if (!txt.readScene(32 + i))
				continue;
			int id = txt.getIntArg(0);
			CtrlInfoButton btn = (CtrlInfoButton) app.dlg.getChildByID(id);
			// A button is made once and found again by id. Its title and help lines are read only
			// when it is made.
			if (btn == null) {
				btn = new CtrlInfoButton(txt.readNextLine());
				btn.strHelp = txt.readNextLine();
				// The buttons stack 60 apart by id from 4096, so id 4097 sits at y 250.
				app.dlg.addChild(btn).setBounds(200, 190 + (id - 4096) * 60, 80, 56);
			}
			btn.UpdateData(id, txt.getIntArg(1), txt.getIntArg(2), txt.getIntArg(3), txt.getLongArg(4),
					txt.getLongArg(5));
		}
	}

	/**
	 * The war report scrolls under its picture show at the speed the player picks.
	 */
	void showReport(MSTextFile txt) {
		closePage();
		// The space between the header and the menu is split in half: the picture show above, the
		// text below.
		float h = (mvMenu.y - my.height) / 2;
		cover = new CtrlImageShow();
		cover.imgBackground = app.png.prepareImages(PNGList.MSR_Deco, 6);
		app.dlg.addChild(cover).setBounds(0, my.height, app.dlg.width, h);
		report = new CtrlTextShow(txt);
		report.setImageHandler(cover);
		app.dlg.addChild(report).setBounds(0, my.height + h, app.dlg.width, h);
		report.addScrollPan();
		nState = STEP_REPORT;
		app.LoadQuestion(2, new MSEventHandler() {
			@Override
			public void onResult(int nResult) {
				// The answer may arrive after the report was closed.
				if (report == null)
					return;
				report.setSpeed(nResult == 1);
				cover.setSpeed(nResult == 1);
			}
		});
	}

	void openPage(String strTitle) {
		closePage();
		page = new CtrlWindow();
		// closePage first, so only one page or report is ever in dlg.
		page.rebuild(5);
		page.setBounds(0, my.height, app.dlg.width, mvMenu.y - my.height);
		page.setText(strTitle);
		page.registerCancelHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase c) {
				return return2TopMenu();
			}
		});
		page.addCloseButton();
		nState = STEP_PAGE;
	}

	/**
	 * The cash items of def, bought through GameView.showPurchaseDialog; a bought item is sent to
	 * the game server with its receipt.
	 */
	void showShop() {
		openPage(GameView.getString(R.string.Shop));
		StringBuilder sb = new StringBuilder();
		// The list starts at item 1. Item 0 is never offered.
		for (int i = 1; i < def.strCodeCashItem.length; i++)
			sb.append("&I&").append(def.strCodeCashItem[i]).append(" &F5&").append(def.nPriceCashItem[i]).append("&F0&\n");
		CtrlRichTextBox rtb = new CtrlRichTextBox(true) {
			@Override
			public boolean OnSelChange(int nSelect) {
				super.OnSelChange(nSelect);
				MSStoreProxy proxy = new MSStoreProxy() {
					@Override
					public void onItemPurchaseComplete(String strPID, String strReceipt) {
						// The receipt goes in the query string, so it is URI-encoded.
						load("Shop.asp?P=" + strPID + "&R=" + Uri.encode(strReceipt), true);
					}
				};
				proxy.NL = NL;
				// Choice n of the list is item n + 1, since the list starts at item 1.
				proxy.nType = nSelect + 1;
				proxy.strPID = proxy.strItemName = def.strCodeCashItem[nSelect + 1];
				proxy.nPrice = def.nPriceCashItem[nSelect + 1];
				GameView.showPurchaseDialog(proxy);
				return true;
			}
		};
		page.fillParent(rtb);
		rtb.setText(sb.toString());
		page.addChild(rtb);
		app.dlg.addChild(page);
	}

	void showPage(MSTextFile txt) {
		txt.readScene(1);
		openPage(txt.readNextLine());
		float hLink = 48;
		int nLinks = 0;
		if (txt.readScene(3)) {
			// Each link takes two lines: its label and then its path.
			for (String s = txt.readNextLine(); s != null; s = txt.readNextLine()) {
				CtrlURLButton btn = new CtrlURLButton();
				btn.setText(s);
				btn.strURL = txt.readNextLine();
				btn.registerInternalLinkHandler(new CtrlURLButton.InternalLinkHandler() {
					@Override
					public void onLink(String url) {
						linkPage(url);
					}
				});
				page.addChild(btn);
				nLinks++;
			}
		}
		// The link row is reserved only when there is at least one link.
		float hLinks = nLinks > 0 ? hLink : 0;
		CtrlBase body;
		if (txt.readScene(30)) {
			body = build = new CtrlBuild(txt, page.getClientWidth(), 0, txt.getIntArg(0) == 1);
			// the page grows upward to hold the bars and the summary line under them
			float hPage = page.height - page.getClientHeight() + build.nAvail * 56 + GameView.FNT_HEIGHT + hLinks;
			if (hPage > page.height)
				page.setBounds(0, mvMenu.y - hPage, page.width, hPage);
		} else if (txt.readScene(33)) {
			CtrlRTBList list = new CtrlRTBList((int) (page.height / 7), 3);
			for (String s = txt.readNextLine(); s != null; s = txt.readNextLine())
				list.addLine(s, txt.readNextLine());
			body = list;
		} else {
			CtrlRichTextBox rtb = new CtrlRichTextBox(true);
			rtb.setNewText(txt, 2, app.nRData, app.strRData);
			body = rtb;
		}
		// Links share the client width equally. For example, 600 with 3 links gives 200 each. The
		// max keeps the division defined when there are none.
		float wLink = page.getClientWidth() / Math.max(1, nLinks);
		int i = 0;
		for (CtrlBase c = page.getChildByIndex(0); c != null; c = c.getNext())
			if (c instanceof CtrlURLButton)
				page.fillParent(c, wLink * i, -hLink, page.getClientWidth() - wLink * ++i, 0);
		// The body leaves hLinks free at the bottom for the link row.
		page.fillParent(body, 0, 0, 0, hLinks);
		page.addChild(body);
		app.dlg.addChild(page);
	}

	void closePage() {
		// Leaving the options goes through GameOption(999) so that they close.
		if (nState == STEP_OPTION)
			app.nScene = app.GameOption(999, app.window);
		if (page != null)
			app.dlg.removeChild(page);
		page = null;
		build = null;
		if (report != null) {
			app.dlg.removeChild(report);
			app.dlg.removeChild(cover);
		}
		report = null;
	}

	/**
	 * Runs the step of the in-game screen and paints it; called by MS3.OnDraw in state 0x30000.
	 */
	public void dispatch(Graphics g) {
		// The screen is built before update in the same frame, so its removeChildren cannot wipe
		// controls that the arriving page adds.
		if (nState == STEP_ENTER)
			buildScreen();
		update();
		if (nState == STEP_OPTION) {
			app.nScene = app.GameOption(app.nScene, app.window);
			// A scene above 1 ends the options.
			if (app.nScene > 1)
				nState = STEP_TOP;
		}
		app.dlg.paint(g);
	}

	public void OnInput(int nKeyCode) {
		app.dlg.onInput(nKeyCode);
	}

	/**
	 * Closes an open page or the options and returns true; false when none is open.
	 */
	public boolean return2TopMenu() {
		if (nState == STEP_PAGE || nState == STEP_REPORT) {
			closePage();
			nState = STEP_TOP;
			return true;
		}
		if (nState == STEP_OPTION) {
			// 999 makes the next GameOption call close the options. dispatch then moves to
			// STEP_TOP.
			app.nScene = 999;
			return true;
		}
		return false;
	}

	/**
	 * In the game, asks whether to leave; yes disconnects and returns to the main menu.
	 */
	public boolean doQuitAction() {
		// This is false when not connected, so the caller handles back itself. It is true in the
		// game even when no question is shown.
		if (!NL.isConnected())
			return false;
		if (app.nGameState == def.GAME_BATTLENET)
			app.LoadQuestion(1, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					// 0 is the yes answer.
					if (nResult != 0)
						return;
					NL.disconnect(true);
					closePage();
					app.dlg.SetEnableChildren(true);
					app.dlg.removeChildren();
					app.resetState(def.GAME_MENU);
				}
			});
		return true;
	}
}
