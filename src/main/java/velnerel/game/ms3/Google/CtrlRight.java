/*
 * Draws a side panel with land, castle, gold and rice figures from NationInfo, each colored by a
 * threshold rule. Help buttons are shown beside figures in a warning color. When MS3.bBackInfo is
 * off, it hides every help button and draws nothing. The layout splits the height into six steps
 * and uses the inherited drawBox and drawString.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.Graphics;

public class CtrlRight extends CtrlLeft {

	public CtrlRight(BattleNet bn, int id_base) {
		super(bn, id_base);
	}

	@Override
	public void OnPaint(Graphics g) {
		if (!MS3.bBackInfo) {
			for (int i = 0; i < HelpButton.length; i++)
				if (HelpButton[i] != null)
					ShowButton(i, false);
			return;
		}
		g.clearA(0);

		float ystep = height / 6;
		float yTab = ystep / 3;
		// yMargin is inherited state, recomputed on every paint from the current height.
		yMargin = ystep / 2;
		g.setFontSize(width / 7.4f);
		g.setFontColor(0xFFFFFF, -6);
		float boxHeight = ystep * 2 - yTab;
		drawBox(g, 0, 5, boxHeight, 0);
		drawString(g, MS3.getString(R.string.RIGHT_Land) + ": "
				+ Misc.MakeTitleNumber(NationInfo.nLand, false), 4, 5,
				0xFFFFFF);
		float yLine = ystep - yTab;
		float yPos = yLine + 5;
		// Castle color is 0xFF0000 unless castles*5 exceeds land/100 and there are at least 3
		// castles. Otherwise it is 0xFFD900 if castles*2 is below land/100, and white if not.
		// Example: land 1000 gives 10; with 3 castles, 15 > 10 and 6 < 10, so 0xFFD900.
		int nCastleColor = (((NationInfo.nCastle * 5) > (NationInfo.nLand / 100))
				&& (NationInfo.nCastle >= 3) ? (((NationInfo.nCastle * 2) < (NationInfo.nLand / 100)) ? 0xFFD900
				: 0xFFFFFF)
				: 0xFF0000);
		ShowButton(1, nCastleColor != 0xFFFFFF);
		drawString(g, MS3.getString(R.string.RIGHT_Castle) + ": "
				+ Misc.MakeTitleNumber(NationInfo.nCastle, false), 4,
				yPos, nCastleColor);
		float yGroup = ystep + yTab / 2;
		yPos += yGroup;
		drawBox(g, 0, yPos, boxHeight, 1);
		// Gold color projects ten and five times the change. It is white if gold+10*ldGold > 0,
		// 0xFFD900 if only gold+5*ldGold > 0, and 0xFF0000 otherwise. Example: gold 100 and ldGold
		// -15 give -50 (fails) and 25 (passes), so 0xFFD900.
		int nGoldColor = ((NationInfo.lGold + 10 * NationInfo.ldGold) > 0 ? 0xFFFFFF
				: ((NationInfo.lGold + 5 * NationInfo.ldGold) > 0 ? 0xFFD900
						: 0xFF0000));
		drawString(g, MS3.getString(R.string.RIGHT_Gold) + ": "
				+ Misc.MakeTitleNumber(NationInfo.lGold, false), 4,
				yPos, nGoldColor);
		yPos += yLine;
		// A negative change shows in red and brings up help button 3.
		int n = (NationInfo.ldGold < 0 ? 0xFF0000 : 0x00FF00);
		ShowButton(3, n == 0xFF0000);
		drawString(g, "(" + Misc.MakeTitleNumber(NationInfo.ldGold, true) + ")  ",
				4, yPos, n);
		yPos += yGroup;
		drawBox(g, 0, yPos, boxHeight, 2);
		int nRiceColor = ((NationInfo.lRice + 10 * NationInfo.ldRice) > 0 ? 0xFFFFFF
				: ((NationInfo.lRice + 5 * NationInfo.ldRice) > 0 ? 0xFFD900
						: 0xFF0000));
		drawString(g, MS3.getString(R.string.RIGHT_Rice) + ": "
				+ Misc.MakeTitleNumber(NationInfo.lRice, false), 4,
				yPos, nRiceColor);
		yPos += yLine;
		// Same rule as for gold; a negative change brings up help button 5.
		int n2 = ((NationInfo.ldRice < 0) ? 0xFF0000 : 0x00FF00);
		ShowButton(5, n2 == 0xFF0000);
		drawString(g, "(" + Misc.MakeTitleNumber(NationInfo.ldRice, true) + ")  ",
				4, yPos, n2);
	}

}
