/*
 * Holds the player's nation state in static fields and draws it as a header panel. updateData
 * fills most fields from a multi-scene server reply, and updateCommon applies smaller updates such
 * as resources, flags and turns. Both methods repaint through invalidate. getURL turns the current
 * counters into the next MainMenu request and consumes the pending war result. setBounds must run
 * before painting or hit-testing, because pw and ph size the portrait and the button grid.
 */
package velnerel.game.ms3.Google;

import java.util.TimeZone;

import velnerel.game.ms3.AlarmStarter;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSTextFile;
import velnerel.lib.defkey;

public class NationInfo extends CtrlBase {

	public static int 	nType;				// 국 타입
	public static int	nRank;				// 랭킹
	public static int	nSirTitle;			// 관직 아이디
	public static int	nStatus;			// 국 상태
	public static long  lArmy;				// 병력 수
	public static int 	nMorale;			// 사기
	public static int 	nRoyalty;			// 충성도	
	public static int 	nNF;				// 명성
	public static int 	nAlly;				// 우방국 수
	public static int 	nGen;				// 장수 수
	public static int 	nFreeGen;			// 미배치 장수 수
	public static long	lGold;				// 금
	public static long	ldGold;				// 금 증가량
	public static long	lRice;				// 쌀
	public static long	ldRice;				// 쌀 증가량
	public static long	lPopulation;		// 인구 수
	public static long	lNationPower;		// 국력(점수)
	public static long  lAssigned;			// 월드로 보낸 자원
	public static int 	nTotalMail;			// 메일 수	
	public static int 	nNewMail;			// 새편지 수
	public static boolean bNewMail;			// 새편지 있음?
	public static boolean bWar;				// 전쟁중?
	public static int 	nUsedTurn;			// 사용한 턴
	public static int 	nLeftTurn;			// 남은 턴
	public static int	nLand;				// 땅 수
	public static int 	nCastle;			// 성 수
	public static int 	nFarm;				// 농장 수
	public static int	nTown;				// 도시 레벨
	public static int	nBarrack;			// 주둔지 레벨
	public static int 	nMarket;			// 상점 레벨
	public static boolean bProtected;		// Newbie protect
	public static int	idGuild;
	public static String strGuildName;
	public static String strGuildNick = "";
	public static String strName = "";		// 국주 이름
	public static String strSirTitle;		// 관직 명
	public static Image imgGuild;

	public static int	nRP;
	public static int	nEmperorTry;
	
	/**
	 * Added to System.currentTimeMillis() by getServerTime and by the clock in OnPaint.
	 */
	public static long 	tmDTServer;			// System - Server delta time in millisec.

	/**
	 * Also used as the alarm id when UpdateTurnAlarm registers the full-turn alarm.
	 */
	public static int	RID;				// RegionID of ServerTime.
	/**
	 * Set only after updateData has read scenes 1 through 21; until then getURL sends just the
	 * bOpen parameter.
	 */
	public static boolean bServerUpdated;	

	float 	pw, ph;
	int		TitleHeight = defkey.FONT_SIZE + 1;
	/**
	 * Each entry packs an image set in its hundreds and an index in the remainder, so 627 gives
	 * set 6, index 27; drawRuler indexes it by nType, which must be 0 to 4.
	 */
	private int []	_imgRuler = 
		{627, 672, 576, 532, 617};
	
	
	public static String getURL() {
		String strURL = "MainMenu.asp?bOpen=0";
		if( bServerUpdated ) {
			strURL = "MainMenu.asp?bOpen=0&T=" +nUsedTurn +"&L=" +nLeftTurn
					 +"&P=" +lNationPower +"&N=" +nNewMail +"&R=" +nTotalMail
					 +"&E=" +nEmperorTry;
		}
		// LWW is appended only when all four bits of mask 0x3c0 are set in MS3.fHelp.
		if( (MS3.fHelp & 0x3c0) == 0x3c0 )
			strURL += "&LWW=" +fLastWarWin;
		// The reset happens even when LWW was not sent, so a war result read from scene 22 is
		// reported at most once.
		fLastWarWin = -1;
		return strURL;
	}
	public static long getServerTime() {
		return System.currentTimeMillis() +tmDTServer; 
	}
	@Override
	public CtrlBase setBounds(float x, float y, float width, float height) {
		
		// The portrait is 4:5 (128:160), so ph 160 gives pw 128.
		ph = height - 20 -TitleHeight;
		pw = 128 * ph / 160;
				
		return super.setBounds(x, y, width, height);
	}
	
	void positionCtrl(int nBtn, CtrlBase ctrl) {
		float xBtn = 15 + pw;
		float yBtn = 5 +TitleHeight;
		float wBtn = (width -pw -20) / 4;
		float hBtn = ph + 10;
		float wOne = wBtn;
		// This equals the cell size gh used in drawBasic, since hBtn is the same ph+10; buttons
		// fill the third row below the two info rows, four columns wide, with nBtn 0 to 3.
		float hOne = (hBtn -3) / 3;
		ctrl.setBounds(xBtn + wOne * nBtn +1, yBtn + hOne*2 +2, wOne -2, hOne);
	}
	
	boolean inButtonRect(int mx, int my) {
		float xBtn = 15 + pw;
		float yBtn = 5 +TitleHeight;
		// This is two cell heights plus 2, the top edge of the button row that positionCtrl uses.
		float hBtn = (ph + 7) / 3 * 2 +2;
		
		if( mx > xBtn && my > yBtn +hBtn && mx <= width && my < height )
			return true;
		return false;
	}
	
	@Override
	public void OnPaint(Graphics g) {

		g.clearA(0x00000000);
		
		g.setFontSize((width -pw -25) / 19.2f);
		
		// top bar
		_drawRect(g, 5, 0, width -10, TitleHeight+5);
		g.setFontColor(0x00ffffff, -7);
			if( MSNetwork.nGameID != 69)
				CtrlRichTextBox.drawColorString(g, MS3.getString(R.string.TOP_Rank, nRank) +"&f6DFF01&"
						+Misc.MakeTitleNumber(lNationPower, false) +"&F16&)", width/2, y+(TitleHeight+6)/2, 3);
			else
				CtrlRichTextBox.drawColorString(g, MS3.getString(R.string.TOP_RP, nRank) +"&f6DFF01&"
						+nRP +"&F16&)", width/2, y+(TitleHeight+6)/2, 3);
		png.drawGeneralImage(g, PNGList.MSR_COMMON, MSNetwork.bWifiConnected?34:33,
				10, y+(TitleHeight+6)/2, TitleHeight, TitleHeight, 6);
		// 시계
		if( MS3.bClockShow ) {
			long nts;
			// The sum is reduced modulo one day in milliseconds and then divided into seconds of
			// the day, so nts 3725 prints 01:02:05. getRawOffset leaves out daylight saving.
			nts = (TimeZone.getDefault().getRawOffset() +System.currentTimeMillis() +tmDTServer) % (24*3600*1000) / 1000;
		    g.drawString( String.format("%02d:%02d:%02d", nts/3600, (nts%3600)/60, nts%60),	
		    		width - 10, y+(TitleHeight+6)/2, 10);
		}
		
		drawRuler(g, 10, TitleHeight+10, pw, ph, nType);
		drawBasic(g, pw +15, TitleHeight+5, width -pw -20, ph +10);
	}
	
	void drawBasic(Graphics g, float xBasic, float yBasic, float wBasic, float hBasic) {
		float gw, gh;	// 격자 가로, 세로 크기

		// The cells are square, with the height split into three rows; the emblem takes a 2x2
		// block and the text fields take two rows to its right.
		gw = gh = (hBasic -3) / 3;
		
		// 세부 정보
		if( MSNetwork.nGameID != 69 )
			_drawRect(g, xBasic, yBasic, gw*2, gh*2);
		if( idGuild <= 0 )
			png.drawGeneralImage(g, PNGList.MSR_COMMON, 17, xBasic +gh, yBasic+gh, gh*1.8f, gh*1.8f, 3);
		else {
			imgGuild	= BattleNet.imgGuild.loadCachedImage(idGuild);
			if( imgGuild != null && imgGuild.bmp != null ) {
				imgGuild.ensureSize(gh*1.8f, gh*1.8f);
				g.drawImageCircle(imgGuild, xBasic +gh, yBasic+gh,
						1, 3);
			}
			// The frame image 17 is drawn over the emblem in both branches; with no guild it is
			// drawn alone.
			png.drawGeneralImage(g, PNGList.MSR_COMMON, 17, xBasic +gh, yBasic+gh,
					gh*1.8f, gh*1.8f, 3);
		}
		xBasic += gw*2;
		if( MSNetwork.nGameID == 69 )
			png.drawGeneralImage(g, PNGList.MSR_Deco, 10, xBasic-5, yBasic -10, wBasic -gw*2 +5, gh*2.5f, 20);

		g.setFontColor(0x00ffffff, -7);

		if( MSNetwork.nGameID != 69 )
			_drawRect(g, xBasic, yBasic, gw*2, gh);
		g.drawString(strSirTitle, xBasic +gh, yBasic +gh/2, 3);
		xBasic += gw*2;
		if( MSNetwork.nGameID != 69 )
			_drawRect(g, xBasic, yBasic, wBasic -gw*4, gh);
		g.drawString(strName, xBasic +wBasic-5-gw*4, yBasic +gh/2, 10);

		xBasic -= gw*2;
		if( MSNetwork.nGameID != 69 )
			_drawRect(g, xBasic, yBasic +gh, gw*2, gh);
		g.drawString(MS3.getString(R.string.TOP_Ally) +" " +nAlly, xBasic +gh, yBasic +gh/2 +gh, 3);
		xBasic += gw*2;
		if( MSNetwork.nGameID != 69 )
			_drawRect(g, xBasic, yBasic +gh, wBasic -gw*4, gh);
		g.drawString(strGuildName +"(" +strGuildNick +")", xBasic +wBasic-5-gw*4, yBasic +gh/2 +gh, 10);
	}
	void _drawRect(Graphics g, float x, float y, float w, float h) {
		// The fill is translucent, and alpha is restored to 255 so later drawing stays opaque.
		g.setAlpha(64);
		g.fillRect(x+1, y+2, w-2, h-2);
		g.setAlpha(255);
	}
	
	void drawRuler(Graphics g, float x, float y, float w, float h, int nt) {
		int ir = _imgRuler[nt] /100;
		int ii = _imgRuler[nt] %100;
		if( MSNetwork.nGameID == 69 ) {
			Image img = png.prepareImages(ir, ii);
			img = img.reset();
			img = img.ensureSize(w + 5, h + 5);
			g.drawImageCircle(img, x + w/2, y + h/2, 1, 3);
			png.drawGeneralImage(g, PNGList.MSR_COMMON, 17, x +w/2, y+h/2, w+5, h+5, 3);
		} else {
			_drawRect(g, x-5, y-5, w+10, h+10);
			png.drawGeneralImage(g, ir, ii, x, y, w, h, 20);
		}
	}
	
	public boolean updateCommon(MSTextFile fp) {
		// Returns false without changing anything when scene 4 is missing. Argument 0 selects
		// which value argument 1 carries.
		if( !fp.readScene(4) )
			return false;
		switch(fp.getIntArg(0)) {
		case 1:	lRice	= fp.getLongArg(1);	// Rice
			break;
		case 0:	lGold	= fp.getLongArg(1);	// Gold
			break;
		case 3:
		case 5:
			// Argument 1 is a bit set: bit 0 means war, bit 1 newbie protection, bit 2 new mail.
			bWar 		= (fp.getIntArg(1) &1) == 1;
			bProtected 	= (fp.getIntArg(1) &2) == 2;
			bNewMail	= (fp.getIntArg(1) &4) == 4;
			break;
		case 2:	lPopulation	= fp.getLongArg(1);
			bWar 		= (fp.getIntArg(1) &1) == 1;
			bProtected 	= (fp.getIntArg(1) &2) == 2;
			bNewMail	= (fp.getIntArg(1) &4) == 4;
			break;
		}
		
		// 턴
		int nOldL = nLeftTurn;
		nLeftTurn = fp.getIntArg(2);
		// Used turns grow by how much the left turns fell: 120 to 115 adds 5, while a rise to 130
		// adds nothing.
		nUsedTurn += Math.max(0, nOldL -nLeftTurn);
		UpdateTurnAlarm();		
		
		// Common, 자원 획득
		if( fp.getIntArg(0) == 5 ) {
			lGold	= fp.getLongArg(3);
			lRice	= fp.getLongArg(4);
			ldGold	= fp.getLongArg(5);
			ldRice	= fp.getLongArg(6);

			nLand	= fp.getIntArg(7);
			nNewMail= fp.getIntArg(8);
			nTotalMail=fp.getIntArg(9);
		}

		invalidate();
		return true;
	}
	void UpdateTurnAlarm() {
		// 턴 알람 등록
		if( nLeftTurn < 300 ) {	// 만턴이 아닐 때만
			// The delay is (300 - nLeftTurn) * 180, so 290 left turns gives 1800.
			AlarmStarter.RegisterAlarm(GameView.mContext, RID, GameView.mContext.getString(R.string.app_name), 
					GameView.mContext.getString(R.string.alarm_fullturn, strName),
					(300-nLeftTurn) *3*60);
		}
	}
	
	public void updateData(MSTextFile fp) {
		// Scenes are read in a fixed order (1, 10, 20, 21, 22). A missing scene returns early and
		// leaves every later field at its old value; scene 1 must carry 1000.
		if( !fp.readScene(1) )	return;
		if( fp.getIntArg(0)!= 1000 )	throw new RuntimeException("MainMenu Scene error!!!");
		
		if( !fp.readScene(10) )	return;
		RID		= fp.getIntArg(0);
		idGuild	= fp.getIntArg(1);
		nType	= fp.getIntArg(2);
		nSirTitle=fp.getIntArg(3);
		nStatus	= fp.getIntArg(4);
		nUsedTurn=fp.getIntArg(5);
		nRank	= fp.getIntArg(6);
		lNationPower = fp.getLongArg(7);
		nNF		= fp.getIntArg(8);
		nRP	= fp.getIntArg(11);
		strSirTitle = fp.readNextLine();
		strName	= fp.readNextLine();
		strGuildNick=fp.readNextLine();
		// When the guild line is empty or null, the previous strGuildName is kept; without a guild
		// it is cleared.
		if( idGuild > 0 ) {
			String str = fp.readNextLine();
			if( str != null && str.length() > 0 )
				strGuildName = str;
		} else
			strGuildName = "";

		if( !fp.readScene(20) )	return;
		lArmy		= fp.getLongArg(0);
		nGen		= fp.getIntArg(1);
		nMorale		= fp.getIntArg(2);
		nRoyalty	= fp.getIntArg(3);
		lPopulation	= fp.getLongArg(4);
		nLand	=fp.getIntArg(5);
		nCastle	=fp.getIntArg(6);
		nFarm	=fp.getIntArg(7);
		nTown	=fp.getIntArg(8);
		nBarrack =fp.getIntArg(9);
		nMarket	=fp.getIntArg(10);
		
		if( !fp.readScene(21) )	return;
		nAlly		=fp.getIntArg(0);	// 우방국
		lAssigned 	=fp.getLongArg(1);
		nFreeGen	=fp.getIntArg(2);	// 미배치 장수

		bServerUpdated = true;
		invalidate();
		
		if( !fp.readScene(22) )	return;
		fLastWarWin = fp.getIntArg(0);
	}

	/**
	 * -1 means no war result is pending; it is set by updateData scene 22 and consumed by getURL.
	 */
	public static int fLastWarWin = -1;
}
