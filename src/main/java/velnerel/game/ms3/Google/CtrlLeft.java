/*
 * Draws the side panel of nation figures: population, loyalty, army, morale, fame and heroes, two
 * to each translucent box. Each figure is colored by thresholds. The help buttons in slots 0, 1,
 * 2, 3 and 5 appear when their figure needs attention, while slot 4 is placed but never shown
 * here. Clicking a help button links to a page named after its ID. When MS3.bBackInfo is false,
 * the paint hides every button and draws nothing else.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;

public class CtrlLeft extends CtrlBase{
	/**
	 * One icon is shared by all panels; it is loaded on first construction and kept.
	 */
	static Image imgIcon;
	BattleNet BN = null;
	float yMargin = 0;
	CtrlButton[] HelpButton = new CtrlButton[6];
	CtrlButton.ClickHandler HelpHandler = new CtrlButton.ClickHandler() {

		@Override
		public boolean onClick(CtrlBase target) {
			// The page path is the button's ID, which is nKind plus its slot.
			BN.linkPage("//"+target.id);
			return false;
		}

	};

	public CtrlLeft(BattleNet bn, int nKind){
		this.BN = bn;
		if(imgIcon == null){
			imgIcon = png.prepareNonDisposableImage(PNGList.MSR_COMMON, 37);
			imgIcon.ensureSize(40,40);
		}
		CreateHelpButton(nKind);
	}
	void CreateHelpButton(int nKind){
		for(int i=0;i<HelpButton.length;i++){
			int aID = nKind+i;

			// Skipped slots stay null; ShowButton and drawBox both check for that.
			if(aID==1004 || aID==1100 || aID==1102 || aID==1104)	//No help button for these IDs
				continue;

			HelpButton[i] = new CtrlButton(0,0, imgIcon);
			HelpButton[i].registerClickHandler(HelpHandler);
			HelpButton[i].setVisible(false);
			HelpButton[i].setEnable(false);
			HelpButton[i].setID(aID);
			addChild(HelpButton[i]);
		}
	}
	public void ShowButton(int nID, boolean bShow){
		if(HelpButton[nID] == null) return;
		HelpButton[nID].setVisible(bShow);
		HelpButton[nID].setEnable(bShow);
	}
	public void OnPaint(Graphics g) {
		g.clearA(0);

		if(!MS3.bBackInfo){		//Not in build mode
			for(int i=0;i<HelpButton.length;i++){		//In this case, remove all buttons
				if(HelpButton[i] != null) ShowButton(i, false);
			}
			return;
		}
		// Height is split into six steps. Each box is two steps minus a third of one, its second
		// line sits one step minus that third below the first, and boxes are half a third apart.
		float ystep = height / 6;
		float smarg = ystep / 3;

		yMargin = ystep / 2;

		g.setFontSize(width / 7.4f);
		g.setFontColor(0xffffff, -6);

		drawBox(g, 0, 5, ystep*2 - smarg, 0);

		int aColor = 0;
		if(NationInfo.lPopulation > 0){
			float increment = 0;
			// The growth score is log(rice*4/population)*0.003; when rice*4 equals the population
			// it is 0, which colors white, and no rice gives -1, which colors red.
			if(NationInfo.ldRice != 0) increment =
					(float) Math.log((double)NationInfo.ldRice * 4 / NationInfo.lPopulation) * 0.003f;
			else increment = -1.0f;

			// The button is hidden first and shown again only in the orange and red cases.
			ShowButton(0, false);
			if(increment > 0.05f) aColor = 0xa0f3;						//Blue : Good
			else if(increment > 0.005f) aColor = 0xff00;						//Green : Normal
			else if(increment >= 0) aColor = 0xffffff;		//White : Normal / slow
			else {
				if(increment >= -0.005f) aColor = 0xffd900;		//Orange : A bit slow
				else aColor = 0xff0000;						//Red : slow
				ShowButton(0, true);
			}
		}else{
			aColor = 0x404040;						//Grey : none
		}

		drawString(g, MS3.getString(R.string.LEFT_Population) + ": " +
				Misc.MakeLiteralNumber(NationInfo.lPopulation, false), 4, 5, aColor);

		float pos = 5 + ystep - smarg;

		if(NationInfo.nRoyalty < 50){
			aColor =  0xff0000;							//Red : Danger
		}else if(NationInfo.nRoyalty <= 80){
			aColor = 0xffd900;				//Orange : Warning
		}else{
			aColor = 0xffffff;							//White : normal
		}
		// Loyalty under 50 is red and up to 80 is orange; both of these show the help button.
		ShowButton(1, aColor != 0xffffff);

		drawString(g, MS3.getString(R.string.LEFT_Loyalty) + ": " + NationInfo.nRoyalty, 4, pos, aColor);

		pos += ystep + smarg/2;

		float thr_dipl;
		// The army is judged against a share of population: 2.5% in game 69, 20% for nation type
		// 0, and 10% otherwise.
		if(MSNetwork.nGameID == 69) thr_dipl = NationInfo.lPopulation * 0.025f;
		else if(NationInfo.nType == 0) thr_dipl = NationInfo.lPopulation * 0.2f;
		else thr_dipl = NationInfo.lPopulation * 0.1f;

		if(thr_dipl > 0){
			float ratio = NationInfo.lArmy / thr_dipl;
			// A ratio of 2 or more is blue, above 1 green, 0.6 to 1 white, under 0.6 orange with
			// help shown, and under 0.3 red. With 1000 people in a type 0 nation the threshold is
			// 200, so 100 soldiers give 0.5, which is orange.
			aColor = ratio < 2.0f ? 0xff00 : 0xa0f3;
			if(ratio <= 1.0f) aColor = 0xffffff;			//White : normal
			if(ratio < 0.6f) {
				aColor = 0xffd900;			//Orange : Warning
				ShowButton(2, true);
			}
			else ShowButton(2, false);
			if(ratio < 0.3f) aColor = 0xff0000;			//Red : Danger
		}else{
			// No population leaves the threshold at 0, which is shown in red.
			aColor = 0xff0000;		//Red : danger
		}
		drawBox(g, 0, pos, ystep*2 - smarg, 1);

		drawString(g, MS3.getString(R.string.LEFT_Army) + ": " +
				Misc.MakeLiteralNumber(NationInfo.lArmy, false), 4, pos, aColor);

		pos += ystep - smarg;


		if(NationInfo.lArmy > 0){
			if(NationInfo.nMorale < 80) aColor = 0xff0000;		//Red : Danger
			else if(NationInfo.nMorale < 100) aColor = 0xffd900;//Orange : warning
			else if(NationInfo.nMorale == 100) aColor = 0xffffff;	//White: good soldiers
			else aColor = 0xa0f3;

			// Help appears for any morale under 100, and only when there is an army.
			ShowButton(3, (NationInfo.nMorale < 100));
		}else{
			aColor = 0x808080;		//Grey : no soldiers?
			ShowButton(3, false);
		}

		drawString(g, MS3.getString(R.string.LEFT_Morale) + ": " + NationInfo.nMorale , 4, pos, aColor);

		pos += ystep + smarg/2;

		drawBox(g, 0, pos, ystep*2 - smarg, 2);
		aColor = 0xffffff;

		drawString(g, MS3.getString(R.string.LEFT_Fame) + ": " + Misc.MakeLiteralNumber(NationInfo.nNF, false), 4, pos, aColor);

		pos += ystep - smarg;

		int aMax;
		if(MSNetwork.nGameID == 69){
			// The number of heroes wanted in game 69 is 21 above title 3 and 18 otherwise; in
			// other games it is 3 per title plus 3, capped at 18, so title 2 wants 9.
			aMax = NationInfo.nSirTitle > 3 ? 21 : 18;
		}else{
			aMax = Math.min(18, 3 + 3 * NationInfo.nSirTitle);
		}

		// Three or fewer heroes is red and fewer than wanted is orange; both of these show the
		// help button.
		if(NationInfo.nGen <= 3) aColor = 0xff0000;		//Red : Don't have hero
		else if(NationInfo.nGen < aMax) aColor = 0xffd900;	//Orange : Need more hero
		else aColor = 0xffffff;	//White: enough hero

		ShowButton(5, aColor == 0xffffff ? false : true);

		drawString(g, MS3.getString(R.string.LEFT_Hero) + ": " + (NationInfo.nGen), 4, pos, aColor);
	}

	/**
	 * Box i owns help slots 2i and 2i+1, centred h/4 in from the right edge at a quarter and three
	 * quarters of the box height. Each is half the box height plus yMargin in size.
	 */
	void drawBox(Graphics g, float x, float y, float h, int i){
		g.setAlpha(0x40);
		g.fillRoundRect(x,y,width-x, h, 5, 5);
		g.setAlpha(255);
		float imgSize = h / 2 + yMargin;
		if(HelpButton[i*2] != null){
			HelpButton[i*2].setBounds(0,0,imgSize,imgSize);
			HelpButton[i*2].align(width+x - h*0.25f, y + h*0.25f, Graphics.HCENTER | Graphics.VCENTER);
		}
		if(HelpButton[i*2+1] != null){
			HelpButton[i*2+1].setBounds(0,0,imgSize,imgSize);
			HelpButton[i*2+1].align(x + width - h*0.25f, y + h*0.75f, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Text starts a little inside x and is centred yMargin, half a step, below y, so y marks the
	 * top of the line's band.
	 */
	void drawString(Graphics g, String aStr, float x, float y, int rgbColor){
		g.setFontColor(rgbColor, -7);
		g.drawString(aStr, x + yMargin*0.168f, y + yMargin, Graphics.LEFT | Graphics.VCENTER);
	}
}
