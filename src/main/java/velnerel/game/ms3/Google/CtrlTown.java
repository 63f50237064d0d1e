/*
 * Paints an animated town scene chosen from NationInfo.nSirTitle, reloading it from the imgGIF
 * chunk file only when the type changes. The scene slides horizontally to follow the shared static
 * xScroll. isDay, getIndex and drawTimeEffect share one static Calendar, used to tint the scene at
 * night and to fade it during the hour in which day and night switch.
 */
package velnerel.game.ms3.Google;

import android.graphics.RectF;

import java.util.Calendar;

import velnerel.lib.CtrlBase;
import velnerel.lib.GIFPlayer;
import velnerel.lib.Graphics;
import velnerel.lib.MSR;

public class CtrlTown extends CtrlBase {
	public static float xScroll = 0;
	static Calendar	cal = Calendar.getInstance();
	
	public RectF	rcQuest = new RectF();
	public boolean	bAutoRefresh = false;
	GIFPlayer		player = new GIFPlayer();
	int				nLoadedType = -1;
	float			xPos = 0, ty = 525;
	
	@Override
	public void OnPaint(Graphics g) {
		drawGIFTown(g, NationInfo.nSirTitle - 1);
	}

	public static boolean isDay() {
		cal.setTimeInMillis(System.currentTimeMillis());
		int nHour = cal.get(Calendar.HOUR_OF_DAY);
		// Hours 6 through 18 inclusive count as day, so day lasts until 19:00.
		return (nHour>= 6) && (nHour<= 18);
	}
	int getIndex(long delta) {
		Calendar cal = CtrlTown.cal;
		cal.setTimeInMillis(System.currentTimeMillis()+delta);
		int nHour = cal.get(Calendar.HOUR_OF_DAY);
		return ((nHour>= 6) && (nHour<= 18)) ? 0 : 1;
	}
	void drawTimeEffect(Graphics g) {
		int img1 = getIndex(0);
		int img2 = getIndex(60*60*1000);
		if(img1!=img2) {
			// day/night changes within the hour: fade by the current minute
			int v = cal.get(Calendar.MINUTE)*160/60;
			if(img2==0) v = 160-v;
			g.fillColorRect(0, 0, width, height, v<<24);
			g.drawGradientHLine(0, 0, width, height*0.38f, v<<24|v<<16, 0);
		} else {
			if(img1==0) return;
			g.fillColorRect(0, 0, width, height, 0xA0000000);
			g.drawGradientHLine(0, 0, width, height*0.38f, 0xA0000000, 0);
		}
	}

	void drawGIFTown(Graphics g, int type)
	{
		// Every type above 4 shows scene 4.
		if(type > 4) type = 4;
		if( nLoadedType != type ){
			MSR reader = new MSR();
			reader.openChunkFile("imgGIF");
			player.Load(reader, type);
			nLoadedType = type;
			reader.closeChunkFile();
			player.play(true);
		}
		// Each paint eases xPos 10% of the way toward xScroll.
		xPos = xPos*0.9f + xScroll*0.1f;
		// The scene is always drawn 800 wide, whatever the control's width.
		player.prepare(x - xPos, y, 800, height);
		player.draw(g);
		if(bAutoRefresh) invalidate();
	}
}
