/*
 * Runs the game's front end as a frame-driven state machine. Each frame OnDraw dispatches on
 * nGameState to one state method, and nScene serves as that method's step counter: step 0 builds
 * controls into dlg, step 1 waits for input, and any later value tears down and leaves the state.
 * Setting nScene to 999 from keys, cancel handlers or the back button forces that teardown step.
 * Settings live in shared static flags and instance fields, and LoadConfiguration and
 * SaveConfiguration move them to and from one file in a fixed field order. The root menu's handler
 * maps item IDs to state changes or to BattleNet requests.
 */
package velnerel.game.ms3.Google;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;
import java.util.Random;

import velnerel.game.ms3.GcmIntentService;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlWindow;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.MSDRMFile;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSTextFile;
import velnerel.lib.defkey;

public class MS3 extends GameView {

	MSTextFile txt = new MSTextFile();
	CtrlCanvas2GL dlg = new CtrlCanvas2GL();
	CtrlWindow window = null;
	Misc misc = new Misc();
	Random rnd = new Random();
	BattleNet net = null;
	CtrlWMMenu mvMenu = null;
	String strCC = "KR";
	public static int fConfirm;
	public static int fHelp = 0;
	public static boolean bBackInfo = true;
	public static boolean bQuickLinkHelp = true;
	public static boolean bAlarmWar = false;
	public static boolean bAlarmMail = false;
	public static boolean bBlockVideo = false;
	public static boolean bWindowAnimation = false;
	public static boolean bClockShow = true;
	public static boolean bScheduledJob = true;
	public static boolean bForceKorean = false;
	public static boolean bBlockAds = false;
	/**
	 * Wall-clock deadline in milliseconds for closing the question window on its own; -1 means it
	 * stays open until a selection is made.
	 */
	long _tmAutoClose = -1;
	/**
	 * Snapshots taken when the option dialog opens; updateOptionData compares the live values
	 * against them to detect a change, then moves each snapshot forward.
	 */
	int _volMusic, _volFX;
	boolean _bT2S, _bBlockVideo, _bFK;
	/**
	 * A value of -1 means the initial selection comes from the scene's first integer argument
	 * instead.
	 */
	int nDefaultSelect;
	/**
	 * Effect to play when the question window opens; -1 plays nothing.
	 */
	int nDefaultMusic;
	int nDialogFrameType = 0;
	int nHelpDetail;
	int[] nRData = new int[10]; //Globally shared data.
	String[] strRData = new String[10]; // Globally shared data.
	/**
	 * Receives nParam when the question window closes; it is null for help windows, so they report
	 * nothing.
	 */
	MSEventHandler iHandler;
	CtrlWindow qwindow = null;
	/**
	 * Uptime deadline in milliseconds used by the timed splash steps.
	 */
	long nTimeSeq = 0;
	/**
	 * nParam carries the question window's selection out to iHandler and also tells GameHelpList
	 * which text set to read; nQScene is the scene the question window shows.
	 */
	int nParam, nQScene;

	/**
	 * Real setup is deferred to GameFront1 step 0, which calls initialize on the first frame.
	 */
	public MS3(Context context, Handler handler) {
		super(context, handler);
		nGameState = def.GAME_FRONT1;
		nScene = 0;
	}

	/**
	 * Reads the fields in exactly the order SaveConfiguration writes them. Any exception leaves
	 * bResult false, so every default below overwrites whatever had already been read. Returns
	 * true only when the read got through.
	 */
	public boolean LoadConfiguration() {
		MSDRMFile file = new MSDRMFile();
		boolean bResult = false;
		String strFUUID = null;
		if (file.open("MS3cfg", false)) {
			try {
				volMusic = file.readInt();
				volFX = file.readInt();
				bText2Speech = file.readBool();
				bBackInfo = file.readBool();
				bWindowAnimation = file.readBool();
				bQuickLinkHelp = file.readBool();
				bClockShow = file.readBool();
				bScheduledJob = file.readBool();
				bAlarmWar = file.readBool();
				bAlarmMail = file.readBool();
				fHelp = file.readInt();
				strFUUID = file.readVarString();
				// A missing string keeps the UUID the app already holds.
				if (strFUUID != null)
					MainActivity.strFriendUUID = strFUUID;
				// A file that ends here has no video flag, so the flag falls back to off; one
				// that ends after it has no Korean flag, which falls back to off too.
				if (file.eof())
					MS3.bBlockVideo = false; // default off.
				else
					MS3.bBlockVideo = file.readBool();
				// The eof check runs first, so no read is attempted past the end of the file.
				MS3.bForceKorean = !file.eof() && file.readBool();
				// Applied during load so that strings loaded afterwards resolve in Korean.
				if (MS3.bForceKorean)
					applyKoreaLocale();

				bResult = true;
			} catch (Exception e) {
			}
			// Reached on both the success path and the exception path.
			file.close();
		}

		// Note that the defaults turn both alarms on, while a missing field in the file turns its
		// flag off.
		if (bResult == false) {
			volMusic = 50;
			volFX = 50;
			bText2Speech = false;
			bBackInfo = true;
			bWindowAnimation = false;
			bQuickLinkHelp = true;
			bClockShow = true;
			bScheduledJob = true;
			bAlarmWar = true;
			bAlarmMail = true;
			fHelp = 0;
			bBlockVideo = false;
			bForceKorean = false;
			MS3.bBlockAds = false;
		}
		// Runs on every load, whether or not the file was read.
		GcmIntentService.setNotificationType(mContext, bAlarmWar, bAlarmMail);
		// Rewrites the file when it held no UUID but the app has one. For example, a failed read
		// leaves strFUUID null, so a held UUID of "abc" gets saved back.
		if (strFUUID == null && MainActivity.strFriendUUID.length() > 0)
			SaveConfiguration(); // recover UUID
		return bResult;
	}

	/**
	 * Sets both the JVM default and the application resources' configuration, so that later
	 * lookups use Korean. It does nothing when Korea is already the default.
	 */
	void applyKoreaLocale() {
		if (Locale.getDefault().equals(Locale.KOREA) == false) {
			Locale.setDefault(Locale.KOREA); // loading string entry is based on it.
			Configuration conf = new Configuration();
			conf.locale = Locale.KOREA;
			mContext.getApplicationContext().getResources()
					.updateConfiguration(conf, null);
		}
	}

	/**
	 * The write order must match LoadConfiguration. New fields belong at the end, so that older
	 * files hit its eof fallbacks. If open fails, nothing is written, but the notification type is
	 * still pushed.
	 */
	public void SaveConfiguration() {
		MSDRMFile file = new MSDRMFile();
		if (file.open("MS3cfg", true)) {
			file.writeInt(volMusic);
			file.writeInt(volFX);
			file.writeBool(bText2Speech);
			file.writeBool(bBackInfo);
			file.writeBool(bWindowAnimation);
			file.writeBool(bQuickLinkHelp);
			file.writeBool(bClockShow);
			file.writeBool(bScheduledJob);
			file.writeBool(bAlarmWar);
			file.writeBool(bAlarmMail);
			file.writeInt(fHelp);
			file.writeVarString(MainActivity.strFriendUUID);
			file.writeBool(bBlockVideo);
			file.writeBool(bForceKorean);
			file.close();
		}
		GcmIntentService.setNotificationType(mContext, bAlarmWar, bAlarmMail);
	}

	/**
	 * Cancelling the window sets nScene to 999, which sends the current state to its teardown
	 * branch.
	 */
	public CtrlWindow CreateWindow() {
		CtrlWindow w = new CtrlWindow();
		w.registerCancelHandler(new CtrlButton.ClickHandler() {
			@Override
			public boolean onClick(CtrlBase c) {
				nScene = 999;
				return true;
			}
		});
		return w;
	}

	/**
	 * dlg, window and net are built before the configuration loads. CtrlBase.png is a static image
	 * source shared by every control. On a first run, or after a failed load, the defaults are
	 * written out.
	 */
	public void initialize() {
		dlg.setBounds(0, 0, ASW, ASH);
		imgWait = png.prepareNonDisposableImage("imgCommon", 16);
		window = CreateWindow();
		net = new BattleNet(this);
		nGameState = def.GAME_FRONT1;
		randomize();
		CtrlBase.png = png;

		initVoiceEngine();
		if (LoadConfiguration() == false)
			SaveConfiguration();
	}

	public void randomize() {
		rnd.setSeed(System.currentTimeMillis());
	}

	/**
	 * The remainder keeps the sign of nextInt, so abs maps it into 0..nModulo-1. For example, -7 %
	 * 5 is -2, which becomes 2. An nModulo of zero throws ArithmeticException.
	 */
	public int getRnd(int nModulo) {
		return Math.abs(rnd.nextInt() % nModulo);
	}

	/**
	 * Disconnects the network client and saves settings before the base teardown.
	 */
	@Override
	public void OnDestroy() {

		if (BattleNet.NL != null)
			BattleNet.NL.disconnect(true);
		SaveConfiguration();
		super.OnDestroy();
	}

	void LoadQuestion(int nScene) {
		LoadQuestion(nScene, null);
	}

	/**
	 * The handler is called with the selection when the window closes. Both defaults are reset to
	 * -1 here.
	 */
	void LoadQuestion(int nScene, MSEventHandler handler) {
		iHandler = handler;
		txt.read(0, 0);
		nQScene = nScene;
		callState(def.GAME_QWINDOW);
		_tmAutoClose = -1;
		nDefaultSelect = -1;
		nDefaultMusic = -1;
	}

	/**
	 * Closes itself 3000 ms after the call. Unlike LoadQuestion, it leaves nDefaultSelect and
	 * nDefaultMusic as they were.
	 */
	void LoadHelp(int nScene) { // internal helps...
		iHandler = null;
		txt.read(0, 100);
		nQScene = nScene;
		callState(def.GAME_QWINDOW);
		_tmAutoClose = System.currentTimeMillis() + 3000;
	}

	/**
	 * Any step other than 0 and 2 falls into the waiting branch and is reset to 1. Only a
	 * selection or the auto-close deadline therefore reaches step 2.
	 */
	void GameQWindow() {
		switch (nScene) {
		case 0:
			qwindow = CreateWindow();
			qwindow.rebuild(2); // OK type.
			qwindow.setBounds(0, 0, ASW, ASH * 0.681F);

			// A missing scene stops with an exception rather than showing an empty window.
			if (txt.readScene(nQScene) == false) {
				throw new RuntimeException("LoadQuestion : Not found scene("
						+ nQScene + ")");
			}
			CtrlRichTextBox ctrl = new CtrlRichTextBox(true, (int) qwindow
					.getClientWidth()) { // allow scrolling.
				@Override
				public boolean OnSelChange(int nSelect) {
					super.OnSelChange(nSelect);
					// Reads the box's own nSelect after super has updated it, then jumps to the
					// closing step.
					nParam = this.nSelect;
					nScene = 2;
					return true;
				}
			};
			ctrl.setNewText(txt, nQScene, nRData, strRData);
			float hText = ctrl.getActualHeight();
			qwindow.addChild(ctrl);

			float hMenu = 0;
			CtrlMenu menu = null;
			// When a following scene exists, its first line defines a menu with a fixed height of
			// 64. Otherwise hMenu stays 0.
			if (txt.readNextScene()) {
				String strM = txt.readNextLine();
				menu = new CtrlMenu(strM, 0, 18, 0, 0,
						qwindow.getClientWidth(), hMenu = 64.0F) {
					@Override
					public boolean OnSelChange(int nSelect) {
						super.OnSelChange(nSelect); // confirm and..

						nParam = nSelect; // pass calculation result to client.
						nScene = 2;
						return true;
					}
				};
				qwindow.addChild(menu);
			}

			// The window only ever shrinks to fit its content. For example, text of height 200
			// plus a menu of 64 gives 264, which replaces a height of 400 but never exceeds the
			// initial 0.681 × ASH.
			float hReq = hText + hMenu;
			if (hReq < qwindow.height)
				qwindow.adjustHeight(hReq);

			// The text fills the window minus the bottom strip of hMenu, and the menu takes that
			// strip.
			qwindow.fillParent(ctrl, 0, 0, 0, hMenu); // pack text first.

			qwindow.fillParent(menu, 0, -hMenu, 0, 0); // push up menu to bottom of window.

			qwindow.align(dlg.width / 2, dlg.height / 2, 3);
			dlg.addChild(qwindow);
			// The caller's default selection takes priority over the scene's first argument.
			if (nDefaultSelect >= 0)
				ctrl.nSelect = nDefaultSelect;
			else
				ctrl.nSelect = txt.getIntArg(0); // default add-on for help here

			nDialogFrameType = txt.getIntArg(2);
			// An effect plays only when nDefaultMusic is 0 or more.
			if (txt.getIntArg(1) > 0 || nDefaultMusic >= 0) {
				if (nDefaultMusic >= 0)
					playEffect(nDefaultMusic);
			}
			dlg.highlightOn(qwindow);
			nScene = 1;
			break;

		default:
			nScene = 1;
			if (_tmAutoClose != -1 && System.currentTimeMillis() > _tmAutoClose)
				nScene = 2;
			break;

		case 2:
			// Order: report the result, remove the window, re-enable the remaining controls,
			// return to the previous state, then clear the strings so the next text starts without
			// old values. nRData is not cleared.
			if (iHandler != null)
				iHandler.onResult(nParam);
			dlg.ExpireCtrl(qwindow);
			dlg.SetEnableChildren(true);
			qwindow = null;
			returnState();
			for (int i = 0; i < strRData.length; i++)
				strRData[i] = null;
		}
	}

	/**
	 * Step 0 has no break and falls into step 1, so the deadline is already checked on the frame
	 * that sets it. A key press sets nScene to 999 and goes straight to the default branch,
	 * skipping the wait.
	 */
	public void GameFront1() {
		switch (nScene) {
		case 0:
			initialize();
			playMMFRaw(R.raw.fx_intro, false);
			CtrlBase cs = dlg.addChild(new IntroVelnerel());
			cs.setBounds(0, ASH / 2 - ASW * 0.2F, ASW, ASW * 0.4F).setID(0x101);
			nTimeSeq = SystemClock.uptimeMillis() + 3000;
			nScene = 1;

			if (bBlockVideo == false)
				((MainActivity) mContext).initVideoAds(); // at first time?
			// A brief message is shown only for client version 2.
			if (def.nClientVersion == 2)
				showBriefMsg("관리자용 버전");

		case 1:
			if (nTimeSeq < SystemClock.uptimeMillis())
				nScene++;
			break;
		default:
			if (Locale.getDefault().equals(Locale.KOREA))
				nGameState = def.GAME_SHOWRATE;
			else {
				// non-Korean locales skip the rating splash
				nGameState = def.GAME_MENU;
				dlg.removeChildren();
				readyRootMenu();
				dlg.rgbBase = 0;
			}
		}
	}

	/**
	 * Shows a fixed 160 × 210 image, index 2 of MSR_Intro, centred for 3 seconds, then builds the
	 * root menu.
	 */
	public void ShowRate() {
		switch (nScene) {
		case 0:
			dlg.rgbBase = 0xFFFFFFFF;
			nScene = 1;
			nTimeSeq = SystemClock.uptimeMillis() + 3000;
			dlg.removeChildren();
			CtrlStatic cs = new CtrlStatic(png.prepareImages(PNGList.MSR_Intro, 2), null);
			dlg.addChild(cs.setBounds(0, 0, 160, 210)).align(dlg.width / 2, dlg.height / 2, 3);
			dlg.ReadyNextPage();
			break;
		case 1:
			if (nTimeSeq < SystemClock.uptimeMillis())
				nScene++;
			break;
		default:
			nGameState = def.GAME_MENU;
			dlg.removeChildren();
			readyRootMenu();
			dlg.rgbBase = 0;
		}
	}

	/**
	 * Clearing mvMenu makes the next readyRootMenu build a fresh menu.
	 */
	void release() {
		if (mvMenu != null) {
			mvMenu.close();
			mvMenu = null;
		}
		png.releaseAllImage();
	}

	/**
	 * The menu is built once and reused. dlg is filled only when it is empty, so repeated calls
	 * add no duplicate children. With ASH 800, the image spans 0–548, the menu starts at 544 with
	 * a height of 220, and the version text takes the last 36.
	 */
	void readyRootMenu() {
		if (mvMenu == null) {
			mvMenu = new CtrlWMMenu(mHandler, 0, 1);
			mvMenu.setSubStyle(1);
			mvMenu.setBounds(0, ASH * 0.68F, ASW, ASH - ASH * 0.68F - 36);
			mvMenu.doAction(5, 1000);
		}
		if (dlg.IsEmpty()) {
			// Posting ID 1000 makes onPostOpen start the looping main theme.
			mHandler.onPostOpen(mvMenu, 1000);
			int imgType = 7;
			String strL = def.getProperLanguage();
			// The first substring that matches wins: ko gives 0, ja 8, CN 9, TW 10, and anything
			// else 7.
			if (strL.contains("ko"))
				imgType = 0;
			else if (strL.contains("ja"))
				imgType = 8;
			else if (strL.contains("CN"))
				imgType = 9;
			else if (strL.contains("TW"))
				imgType = 10;

			dlg.addChild(
					new CtrlStatic(png.prepareImages(PNGList.MSR_Intro, imgType), null)
					.setBounds(0, 0, ASW, ASH * 0.68F + 4));
			dlg.addChild(mvMenu);
			dlg.addChild(
					new CtrlStatic(
							null,
							"Version "
									+ getVersionName()
									+ ",Build "
									+ getVersionCode()
									+ "\nCopyright(c)2012-2017 Sample Studio,Inc.")
					.setProperty(0xA0A0A0, 0, 14).setBounds(0,
							ASH - 36, ASW, 36));

			// An extra 81 × 93 image is placed at the top-left only under the Korean default
			// locale.
			if (Locale.getDefault().equals(Locale.KOREA) == true) {
				dlg.addChild(new CtrlStatic(
						png.prepareImages(PNGList.MSR_Intro, 1), null)
						.setBounds(0, 0, 81, 93)).setStyle(CtrlBase.CTRL_SEETHROUGH);
			}
		}
	}

	void GameMenu() {
		switch (nScene) {
		case 0:
			readyRootMenu();
			dlg.ReadyNextPage();
			nScene = 1;
			break;
		case 1:
			break;
		// A teardown request such as 999 keeps the menu state: the step goes back to 1 and action
		// 4 is passed to the menu.
		default:
			nScene = 1;
			mvMenu.doAction(4, 0);
		}
	}

	/**
	 * The first line of text set (1, nParam) becomes the title. The list is built only while
	 * helplist is null, from scene 0's two arguments as an inclusive range, and missing scenes are
	 * skipped. Each entry pairs a scene's first line with the whole text of the scene after it.
	 * Rows are one seventh of the window height.
	 */
	void GameHelpList() {
		switch (nScene) {
		case 0:
			txt.read(1, nParam);
			window.rebuild(5); // OK type only.
			window.setBounds(0, 0, ASW, ASH * 0.681F);
			String strData = txt.readNextLine();
			window.setText(strData);
			if (helplist == null) {
				helplist = new CtrlRTBList((int) (window.height / 7), 3) {
					@Override
					public void eraseBackground(Graphics g, float W, float H) {
						g.setColor(0);
						g.fillRect(0, 0, W, H);
					}
				};
				window.fillParent(helplist);
				helplist.setID(0x0800);

				txt.readScene(0); // get range.
				int i = txt.getIntArg(0); // lower boundary
				int iEnd = txt.getIntArg(1); // upper boundary
				for (; i <= iEnd; ++i) {
					if (txt.readScene(i) == false)
						continue;
					strData = txt.readNextLine();
					txt.readNextScene();
					helplist.addLine(strData, txt.readWholeSceneText());
				}
			}
			window.addChild(helplist);
			window.addCloseButton();
			dlg.addChild(window);
			dlg.ReadyNextPage();
			nScene++;
			break;
		case 1:
			break;
		default:
			dlg.removeChild(window);
			// Dropping the list means the next visit rebuilds it, possibly for a different nParam.
			helplist = null;
			returnState();
		}
	}

	/**
	 * The title comes from scene nHelpDetail and the body from scene nHelpDetail + 1. For example,
	 * 90 reads its title from 90 and its body from 91.
	 */
	void GameHelpDetail() {
		switch (nScene) {
		case 0:
			txt.read(1, 1); // details are in sub scenes.
			txt.readScene(nHelpDetail);
			window.rebuild(5); // OK type only.
			window.setBounds(0, 0, ASW, ASH * 0.681F);
			String strData = txt.readNextLine();
			window.setText(strData);
			CtrlRichTextBox rtb = new CtrlRichTextBox(true);
			if (nHelpDetail == 90) {
				// Version details fill strRData slots 0 and 1 only for scene 90, for substitution
				// into its body text.
				strRData[0] = "v " + getVersionName(); // 0,1 should be available for help list.
				strRData[1] = "Build "
						+ getVersionCode()
						+ ", M" + defkey.TargetMarket;
				if (def.nClientVersion == 0)
					strRData[1] += "[테스트 버전]";
				if (def.nClientVersion == 2)
					strRData[1] += "[관리용 버전]";
			}
			window.fillParent(rtb);
			rtb.setNewText(txt, nHelpDetail + 1, nRData, strRData);
			window.addChild(rtb);
			dlg.addChild(window);
			window.addCloseButton();
			dlg.ReadyNextPage();
			nScene = 1;
			break;
		case 1:
			break;
		default:
			dlg.removeChild(window);
			returnState();
		}
	}

	/**
	 * onPreOpen returning true lets the menu open the item's node: 1100, and 1200 under a Korean
	 * language, return true; everything else does its work and returns false.
	 */
	CtrlWMMenu.MenuHandler mHandler = new CtrlWMMenu.MenuHandler() {
		@Override
		public boolean isThisAvail(CtrlWMMenu menuView, CtrlWMMenu.MenuItem item) {
			return true;
		}

		// Item 1020 sets nParam to 1, so the help list reads text set (1, 1). Item 1040 opens help
		// detail 90. Items 1200 (outside Korean) and 1210 both enter BattleNet with 69. Items
		// 1400–1402 each open an external page.
		@Override
		public boolean onPreOpen(CtrlWMMenu menuView, int postID) {
			switch (postID) {
			case 1010: // rank
				net.EnterBattleNet(3);
				break;
			case 1011: // Alliance
				net.EnterBattleNet(0x10000003);
				break;
			case 1020: // boss battle
				nParam = 1;
				switchState(def.GAME_HELPLIST);
				break;
			case 1030: // configuration
				switchState(def.GAME_OPTION);
				break;
			case 1040: // helps
				nHelpDetail = 90; // version shortcut
				switchState(def.GAME_HELPDETAIL);
				break;
			case 1050: // sync
				net.doCommand(777, null); // invisible
				break;
			case 1060: // share
				((MainActivity)mContext).Share();
				break;
			case 1100: // server select
				return true;
			case 1200: // Globals...Duplicated Request IS OK.
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko"))
					return true;
				net.EnterBattleNet(69);
				break;
			case 1210:
				net.EnterBattleNet(69);
				break;
			case 9999: // exit
				returnState();
				break;
			case 1400: // facebook
				GameView.goURL("http://m.facebook.example/samplestudio");
				break;
			case 1401: // me2day
				GameView.goURL("http://me2day.example/samplestudio");
				break;
			case 1402:
				GameView.goURL("http://cafe.example/samplegame3");
				break;
			}
			return false;
		}

		@Override
		public void onPostOpen(CtrlWMMenu menuView, int postID) {
			switch (postID) {
			case 1000:
				playMMFRaw(R.raw.main, true);
				break;
			}
		}
	};
	/**
	 * Cached across frames of the help list; null forces a rebuild.
	 */
	CtrlRTBList helplist = null;
	/**
	 * Its "modified" key is reset to false at the start of each updateOptionData and set to true
	 * by volume changes. It is also passed to every checkbox read.
	 */
	Bundle bChanged = new Bundle();

	/**
	 * Takes and returns the step, because OnDraw stores the result in nScene. The BattleNet
	 * branches apply only when this is called while nGameState is GAME_BATTLENET, since OnDraw
	 * returns before reaching GAME_OPTION in that state. Snapshots are taken after the controls
	 * exist. Step 1 saves only on a change, and the teardown always saves.
	 */
	int GameOption(int state, CtrlWindow window) {
		switch (state) {
		case 0:
			if (nGameState == def.GAME_BATTLENET)
				window.rebuild(7); // OK+Cancel+Apply : when on in-game
			else
				window.rebuild(5); // OK type only.
			if (nGameState == def.GAME_BATTLENET) {
				window.setBounds(0, net.my.height, dlg.width, net.mvMenu.y
						- net.my.height);
			} else
				window.setBounds(0, 0, ASW, ASH * 0.681F);
			window.setText(GameView.getString(R.string.Configuration));
			window.addCloseButton();
			addOptionCtrl(window);
			dlg.addChild(window);

			_volMusic = volMusic;
			_volFX = volFX;
			_bT2S = bText2Speech;
			_bBlockVideo = bBlockVideo;
			_bFK = MS3.bForceKorean;
			state = 1;
			break;

		case 1:
			if (updateOptionData(window))
				SaveConfiguration();
			break;

		default:
			SaveConfiguration();
			window.removeChildren();
			dlg.removeChild(window);
			if (nGameState != def.GAME_BATTLENET)
					returnState();
		}
		return state;
	}

	/**
	 * Runs every frame while the dialog is open, reading each checkbox by ID.
	 */
	boolean updateOptionData(CtrlWindow window) {
		bChanged.putBoolean("modified", false);
		bText2Speech = ((CtrlCheckButton) window.getChildByID(0x0403)).isChecked(bChanged); // do not keep result : problematic if CANCEL pressed.
		// A toggle speaks a confirmation and warns when turning speech on for a locale it cannot
		// speak.
		if (_bT2S != bText2Speech) {
			doSpeech(GameView.getString(R.string.cfg_SpeechOn), true);
			_bT2S = bText2Speech;
			if (canSpeakLocale() == false && _bT2S == true)
				showBriefMsg(R.string.cfg_SpeechUnavail);
		}
		bBackInfo = ((CtrlCheckButton) window.getChildByID(0x0404))
				.isChecked(bChanged);
		bWindowAnimation = ((CtrlCheckButton) window.getChildByID(0x0405))
				.isChecked(bChanged);
		bQuickLinkHelp = ((CtrlCheckButton) window.getChildByID(0x0406))
				.isChecked(bChanged);
		bClockShow = ((CtrlCheckButton) window.getChildByID(0x0407))
				.isChecked(bChanged);
		bScheduledJob = ((CtrlCheckButton) window.getChildByID(0x0408))
				.isChecked(bChanged);
		bAlarmWar = ((CtrlCheckButton) window.getChildByID(0x0409))
				.isChecked(bChanged);
		bAlarmMail = ((CtrlCheckButton) window.getChildByID(0x040A))
				.isChecked(bChanged);
		// Inverted because the checkbox shows "video allowed", which is !bBlockVideo.
		MS3.bBlockVideo = !((CtrlCheckButton) window.getChildByID(0x040B))
				.isChecked(bChanged);
		CtrlCheckButton ctrl = (CtrlCheckButton) window.getChildByID(0x040C);
		// When box 0x040C is absent, the flag keeps its previous value.
		if (ctrl != null)
			MS3.bForceKorean = ctrl.isChecked(bChanged);
		if (_bFK != MS3.bForceKorean) {
			// Switching on applies immediately; switching off only shows a message that it takes
			// effect on the next launch.
			if (MS3.bForceKorean)
				applyKoreaLocale();
			else
				showBriefMsg(getString(R.string.OPT_enabled_on_next_launch));
			_bFK = MS3.bForceKorean;
		}
		// The click lets the player hear the new effect level. Music volume is already applied by
		// its drag bar's handler.
		if (_volFX != (volFX)) {
			_volFX = volFX;
			playEffect(R.raw.fx_click); // only on FX slider changed.
			bChanged.putBoolean("modified", true); 
		}
		if (_volMusic != (volMusic)) {
			bChanged.putBoolean("modified", true); 
			_volMusic = volMusic;
		}
		if (_bBlockVideo != MS3.bBlockVideo) {
			_bBlockVideo = MS3.bBlockVideo;
			// Unblocking video while no video instance exists shows a message that it takes effect
			// on the next launch.
			if (MS3.bBlockVideo == false) {
				MainActivity mvMA = (MainActivity)mContext;
				if (mvMA.myVI == null)
					showBriefMsg(getString(R.string.OPT_enabled_on_next_launch));
			}
		}
		return bChanged.getBoolean("modified", false);
	}

	/**
	 * The client height is split into 8 rows of height t, starting a quarter row down. For
	 * example, a client height of 400 gives t = 50 with the first row at top + 12.5. The sliders
	 * start at x = 10 / 2 × 25 = 125 with a width of w − 160. Checkbox pairs sit at 10% and 50% of
	 * w.
	 */
	void addOptionCtrl(CtrlWindow Window) {
		float px = 10;
		CtrlDragBar mvDrag;
		float t = Window.getClientHeight() / 8;
		float oft = Window.getClientTop() + t * 0.25F;
		float w = Window.getClientWidth() - px; // usable width

		CtrlStatic lb1 = new CtrlStatic(null, GameView.getString(R.string.cfg_Music));
		lb1.setProperty(0xFFFFFF, 0, defkey.FONT_SIZE);
		// could be disposed from parent.
		Window.addChild(lb1).setBounds(5, oft + 5, 120, t);
		mvDrag = new CtrlDragBar(0, 100, 10, volMusic) {
			@Override
			public void OnSelChange(int nSelect) {
				super.OnSelChange(nSelect);
				volMusic = nSelect;
				setVolume(volMusic);
			}
		};
		// IDs 0x0402 for music and 0x0401 for effects sit just below the checkbox IDs, which start
		// at 0x0403.
		Window.addChild(mvDrag).setBounds(px / 2 * 25, oft + 4, w - 160, t).setID((0x0403 - 1));

		oft += t;
		CtrlStatic lb2 = new CtrlStatic(null, GameView.getString(R.string.cfg_FX));
		lb2.setProperty(0xFFFFFF, 0, defkey.FONT_SIZE);
		Window.addChild(lb2).setBounds(5, oft, 120, t);
		mvDrag = new CtrlDragBar(0, 100, 10, volFX) {
			@Override
			public void OnSelChange(int nSelect) {
				// volFX changes only for a new value, checked before super updates nSelect, so
				// updateOptionData sees the change and plays one click.
				if (nSelect != this.nSelect)
					volFX = nSelect;
				super.OnSelChange(nSelect);
			}
		};
		Window.addChild(mvDrag).setBounds(px / 2 * 25, oft + 4, w - 160, t).setID((0x0402 - 1));

		oft += t * 1.5F;
		CtrlCheckButton mvCheck = new CtrlCheckButton(GameView.getString(R.string.cfg_Voice), bText2Speech);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.1F,
				oft, w * 0.4F, t).setID(0x0403);

		CtrlCheckButton mvCheck1 = new CtrlCheckButton(getString(R.string.cfg_Help), bQuickLinkHelp);
		mvCheck1.setAlign(4);
		Window.addChild(mvCheck1).setBounds(w * 0.5F, oft, w * 0.45F, t).setID(0x0406);
		
		oft += t;
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_Background), bBackInfo);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.1F, oft, w * 0.4F, t)
				.setID(0x0404);
		
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_Clock), bClockShow);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.5F, oft, w * 0.4F, t)
				.setID(0x0407);

		oft += t;
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_PopupEffect), bWindowAnimation);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.1F, oft, w * 0.4F, t)
				.setID(0x0405);
		
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_AutoRefresh),
				bScheduledJob);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.5F, oft, w * 0.45F, t)
				.setID(0x0408);

		oft += t;
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_WarAlarm), bAlarmWar);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.1F, oft, w * 0.4F, t)
				.setID(0x0409);
		
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_MailAlarm), bAlarmMail);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.5F, oft, w * 0.45F, t)
				.setID(0x040A);

		oft += t;
		mvCheck = new CtrlCheckButton( getString(R.string.cfg_BlockVideoAds), !bBlockVideo);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.1F, oft, w * 0.8F, t).setID(0x040B);
		
		mvCheck = new CtrlCheckButton(getString(R.string.cfg_ForceKorean), bForceKorean);
		mvCheck.setAlign(4);
		Window.addChild(mvCheck).setBounds(w * 0.5F, oft, w * 0.8F, t).setID(0x040C);
	}

	@Override
	public void OnDraw(Graphics g) {
		// A state change resets the step to 0 before dispatch, so each state starts at its build
		// step.
		if (nGameState != nLastGameState) {
			nScene = 0;
			nLastGameState = nGameState;
		}
		switch (nGameState) {
		case def.GAME_FRONT1:
			GameFront1();
			break;
		case def.GAME_SHOWRATE:
			ShowRate();
			break;
		case def.GAME_MENU:
			GameMenu();
			break;
		case def.GAME_HELPDETAIL: // new helpmenu
			GameHelpDetail();
			break;
		case def.GAME_HELPLIST: // new helpmenu
			GameHelpList();
			break;
		case def.GAME_QWINDOW: // 퀘스트창 있고 텍스트 부분
			GameQWindow();
			break;
		case def.GAME_OPTION:
			nScene = GameOption(nScene, window);
			break;
		case def.GAME_BATTLENET:
			// BattleNet draws itself and returns without painting dlg.
			net.dispatch(g);
			return;
		}
		dlg.paint(g); // Propagate to all subviews, as a parent-view.
	}

	@Override
	public void keyPressed(int nKeyCode) {
		switch (nGameState) {
		case def.GAME_FRONT1:
		case def.GAME_SHOWRATE:
			// The splash states treat 999 as finished and move on.
			nScene = 999; // any key would work
			break;
		case def.GAME_BATTLENET:
			net.OnInput(nKeyCode);
			break;
		default: // Dialog prominent input..
			// Input only reaches the dialog while a state is in its waiting step. The clear key
			// forces the teardown step.
			if (nScene == 1) {
				dlg.onInput(nKeyCode);

				if (nKeyCode == defkey.KEY_CLR)
					nScene = 999;
			}
		}
	}

	/**
	 * Resets to the menu first, cancelling any open dialog. Asking for the state already active
	 * acts as a toggle: the window is removed instead of reopened. For example, choosing
	 * configuration while GAME_OPTION is open closes it.
	 */
	public void switchState(int nState) {
		int oldState = nGameState;
		resetState(def.GAME_MENU); // cancel any dialog
		if (oldState != nState)
			callState(nState);
		else
			dlg.removeChild(window);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press; false leaves it to the system.
		if (canceled()) {
			playEffect(R.raw.fx_cancel);
			return true;
		} else {
			playEffect(R.raw.fx_alarm);
			return false;
		}
	}

	/**
	 * While BattleNet.NL exists but is disconnected, a non-root view or a non-root menu is torn
	 * down through 999. A wait for data or a lost connection then refuses the back press. After
	 * that, a net state below 0x10000 tries returning to the top menu, and finally the quit action
	 * is tried.
	 */
	boolean canceled() {
		// try to escape or return to the state which is valid during runtime.
		if (BattleNet.NL != null) {
			if (BattleNet.NL.isConnected() == false) {
				if (isRoot() == false) {
					nScene = 999;
					return true;
				}
				if (mvMenu != null && mvMenu.isRoot() == false) {
					nScene = 999; // 이전 상태에서 생성한 컨트롤들 파해치자.
					return true;
				}
			}

			if (BattleNet.NL.bWait4Data || BattleNet.NL.isConnected() == false)
				return false;
		}
		if (net != null && net.nState < 0x10000)
			if (net.return2TopMenu())
				return true;

		if (net != null && net.doQuitAction())
			return true;
		return false;
	}

	public MS3 getApp() {
		return this;
	}
}
