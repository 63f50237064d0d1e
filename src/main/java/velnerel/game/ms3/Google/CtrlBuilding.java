/*
 * Draws a button face as a pie chart of how the nation's land is split among four building types.
 * A black disc drawn one pixel off serves as a shadow, and an overlay image is added while the
 * button is not pressed.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlBuilding extends CtrlWMButton{
	CtrlBuilding(Image image, String aStr) {
		super(image, aStr);
	}

	public void OnPaint(Graphics g) {
		g.clearA(0);

		// Shares are per mille of total land; 250 farms on 1000 land give 250, which the steps
		// below turn into 90 degrees.
		double nFarmRatio = NationInfo.nFarm * 1000 / NationInfo.nLand;
		double nTownRatio = NationInfo.nTown * 1000 / NationInfo.nLand;
		double nBarrackRatio = NationInfo.nBarrack * 1000 / NationInfo.nLand;
		double nMarketRatio = NationInfo.nMarket * 1000 / NationInfo.nLand;

		final float size = height - 2;
		final float delta = 2;

		g.setColor(0);
		g.fillArc(delta + 1, delta - 1, size - delta, size - delta, 0, 360);

		double cfar = nFarmRatio * 360.0 / 1000;
		g.setColor(0x8000);
		// Slices start at -90, the top, and each later slice begins where the earlier ones
		// together end; any slice of 3 degrees or less is skipped.
		if(cfar > 3) g.fillArc(delta, delta - 2, size, size, -90, (int)cfar);

		double ctown = nTownRatio * 360.0 / 1000;
		g.setColor(0xa0f3);
		if(ctown > 3) g.fillArc(delta, delta - 2, size, size, (int)cfar-90, (int)ctown);

		double cbar = nBarrackRatio * 360.0 / 1000;
		g.setColor(0xff8000);
		if(cbar > 3) g.fillArc(delta, delta - 2, size, size, (int)(cfar+ctown)-90, (int)cbar);

		double cmar = nMarketRatio * 360.0 / 1000;
		g.setColor(0xf7bb1d);
		if(cmar > 3) g.fillArc(delta, delta - 2, size, size, (int)(cfar+ctown+cbar)-90, (int)cmar);
		if(!bPushed) png.drawGeneralImage(g, PNGList.MSR_COMMON, 17, delta, delta - 2, size, size, Graphics.TOP | Graphics.LEFT);
	}
}
