package velnerel.game.ms3.Google;

import android.graphics.Bitmap;

import java.util.Random;

import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;

public class PNGList extends ImagePool {

	public String strMSR [] = { "imgIntro", "iconTitle", "imgCommon", "iconMenu", "imgDeco", "imgChar00",
			"imgChar01", "imgChar02", "imgItem", "imgItem1", "imgTown1", "iconTactic", "iconArmy",
			"imgEvt", "imgInApps", "imgWar", "imgFace" };

	public static final int MSR_Intro = 0;		// Intro
	public static final int MSR_iconTitle = 1;	// 아이콘, 타이틀 바

	public static final int MSR_COMMON = 2;
	public static final int MSR_Icons = 3;
	public static final int MSR_Deco = 4;		// Map 오브젝트
	public static final int MSR_Char = 5;

	public static final int MSR_Item = 8;
	public static final int MSR_Town = 10;
	
	public static final int MSR_Tactic = 11;
	public static final int MSR_Army = 12;
	
	public static final int MSR_Event = 13;		// 이벤트
	public static final int MSR_InApps = 14;		// 유료 아이템
	public static final int MSR_WAR = 15;
	public static final int MSR_Face = 16;		// Random generalimage
	
	public PNGList() {
		super.strMSR = strMSR;
	}
	@Override
	public Image prepareImages(int ir, int ii) {
		Image pImg = null;
		switch (ir) {
		case MSR_Face:	// fixed face for NPC.
			pImg = prepareRandomGeneral(ii);
			break;
		default:
			pImg = super.prepareImages(ir, ii);
			break;
		}
	
		return pImg;
	}
	
	/**
	 * Builds a 64x80 face by layering parts in order: body, helmet, eyes, front weapon, and
	 * sometimes a back weapon.
	 */
	Image prepareRandomGeneral(int nID) {
		// 크기 64 *80
		Image pImg = Image.createImage(64, 80, Bitmap.Config.RGB_565);
		Random rd;
		
		Graphics g = pImg.getGraphics();
		g.copy_paint = null;
		
		rd = new Random();
		// Seeded by nID, so the same NPC id always gives the same face. The order of the nextInt
		// calls must stay fixed or existing faces change.
		rd.setSeed(nID);
		// 1. 몸
		int nR;
		drawGeneralImage(g, MSR_Face, 0, 0, 0, 20);
		// 2. 투구
		nR = Math.abs(rd.nextInt()) %5;
		drawGeneralImage(g, MSR_Face, 1+(nR), 0, 0, 20);
		// 3. 표정
		boolean bLight;
		// The expression roll must be drawn before the later rolls even though it is drawn only
		// indirectly; it picks the back weapon set (3 versus 2 variants).
		bLight = (Math.abs(rd.nextInt()) %5 >= 2);
		// 4. 눈빛
		drawGeneralImage(g, MSR_Face, 6+(Math.abs(rd.nextInt()) %5), 0, 0, 20);
		// 5. 무기 Front1
		drawGeneralImage(g, MSR_Face, 11+(Math.abs(rd.nextInt()) %4), 0, 0, 20);
		// 6. 무기 Back2
		if( Math.abs(rd.nextInt()) %6 < 5 ) {
			if( bLight )
				drawGeneralImage(g, MSR_Face, 17+(Math.abs(rd.nextInt()) %3), 0, 0, 20);
			else
				drawGeneralImage(g, MSR_Face, 15+(Math.abs(rd.nextInt()) %2), 0, 0, 20);			
		}
		

		return pImg;
	}
}
