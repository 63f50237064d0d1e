/*
 * A see-through button that can animate its position and size between two rectangles. It paints
 * either a coloured frame or a growing touch glow, then its icon, its title and a count badge.
 * setRect records a start rectangle and an end rectangle. step(tGap) interpolates between them
 * with a quadratic ease-in and writes the result back into x, y, width and height. OnPaint picks
 * the frame style from the sub-style, shrinks the title font to fit, and shifts all drawing by two
 * pixels while the button is pushed and has a frame image.
 */
package velnerel.game.ms3.Google;

import android.graphics.Bitmap;
import android.graphics.RectF;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;

public class CtrlWMButton extends CtrlButton {

	public float MOTION_TIME	= 350;

	Image imgFrame	= null;
	String strHelp	= null;
	/**
	 * Row 0 is the animation start, row 1 is the end, and row 2 is the current interpolated
	 * rectangle; each row holds x, y, width and height.
	 */
	float mRect[][]	= new float[3][4];
	RectF _rc = new RectF();
	float rTouch = 0;

	CtrlWMButton (Image image, String szTitle) {
		super();
		imgSrc	= image;
		strTitle	= szTitle;
		fStyle	= CTRL_SEETHROUGH;
	}
	public CtrlWMButton setFrameImage (Image imgFrame) {
		this.imgFrame = imgFrame;
		return this;
	}
	/**
	 * When bIn is true the given rectangle becomes the start and the current bounds become the
	 * target, so the button moves in from it; otherwise the current bounds are the start and the
	 * given rectangle is the target.
	 */
	public void setRect (boolean bIn, float left, float top, float width, float height) {
		int from, to;
		from = 0; to = 1;
		if (bIn) {
			from	= 1;
			to		= 0;
		}

		mRect[from][0] = x;		mRect[from][1] = y;
		mRect[from][2] = this.width;	mRect[from][3] = this.height;

		mRect[to][0] = left;	mRect[to][1] = top;
		mRect[to][2] = width;	mRect[to][3] = height;
		
		for (int i = 0; i < 4; ++i) mRect[2][i] = mRect[1][i];
	}
	public float step (long tGap) {
		// Example: with MOTION_TIME 350 and tGap 175, tRatio is 0.5, and because it is squared
		// below each value moves only 0.25 of the way.
		float tRatio = (float)tGap / MOTION_TIME;
		if (tGap >= MOTION_TIME) tRatio = 1;
		
		for (int i = 0; i < 4; ++i) {
			float fDiv = (mRect[1][i] - mRect[0][i]);
			mRect[2][i] = mRect[0][i] + fDiv * tRatio * tRatio;
		}

		x = mRect[2][0];		y = mRect[2][1];
		this.width = mRect[2][2];	this.height = mRect[2][3];
		return tRatio;
	}


	@Override
	public void drawAura (Graphics g, Image aura, float x, float y) {

		// The alpha mask is drawn twice, blurred: a half-white copy one pixel down-right and a
		// half-black copy one pixel up-left, which gives an embossed edge.
		Bitmap a = aura.extractAlpha();
		float width		= aura.width;
		float height	= aura.height;

		float left = x - width / 2;
		float top = y - height/ 2;

		g.setBlurDrawFilter(8);

		g.default_paint.setColor(0x80FFFFFF);
		_rc.set(left+1,top+1,width+left+1,height+top+1);
		g.drawBitmap(a, null, _rc, g.default_paint);

		g.default_paint.setColor(0x80000000);
		_rc.set(left-1,top-1,width+left-1,height+top-1);
		g.drawBitmap(a, null, _rc, g.default_paint);

		g.resetBlurFilter();
	}

	void drawFrame (Graphics g) {

		int rgb = rgbBase;

		int colorFrame = bPushed ? g.getRGB(50, 0x292E32, rgb) : rgb;
		g.setColor(colorFrame);

		// A base colour of 0 skips the colour filter, and the reset below checks the same
		// condition so that filter calls stay paired.
		if (rgb != 0) g.setImageColorFilter(rgb);

		if(bPushed) {
			if (imgFrame != null) {
				imgFrame.forceSize(width-2, height-2);
				g.drawImage(imgFrame, 2, 2, 20);
			}else {
				g.fillRoundRect(1, 1, width-2, height-2);
			}
		} else {
			if (imgFrame != null) {
				imgFrame.forceSize(width-2, height-2);
				g.drawImage(imgFrame, 2, 2, 20);
			}else {
				g.fillTitleRect(0, 0, width-1, height-1,rgb);
			}
		}

		if (rgb != 0) g.resetImageColorFilter();
	}

	void drawVoidFrame (Graphics g) {
		if(bPushed) {
			// rTouch eases toward half the shorter side while pushed and back toward 0 when
			// released, one approach step per paint.
			rTouch = MathExt.approach(rTouch, Math.min(width/2, height/2), 0.1f, 1f);
		} else {
			rTouch = MathExt.approach(rTouch, 0, 0.1f, 1f);
		}

		if (rTouch>0) {
			g.drawGradientOval(width/2-rTouch, height/2-rTouch, rTouch*2, rTouch*2, 0xFFFFFFFF, 0);

			// Repaints keep coming while the glow is visible, so it keeps animating until it has
			// shrunk to 0.
			invalidate();
		}
	}

	@Override
	public void OnPaint (Graphics g) {
		if (bPushed && imgFrame != null) {
			// This shift is undone by the matching translate(-2, -2) at each exit of OnPaint.
			g.translate(2, 2);
		}

		switch (fSubStyle) {
		case 0:
			drawFrame(g);
			break;
		case 1: drawVoidFrame(g); break;
		}

		float x = width/2,y;
		if (imgSrc != null) {
			y = height/2;
			imgSrc.ensureSize(width*0.681f, height*0.681f);
			if (strTitle == null) {
				g.drawImage(imgSrc, width/2, height/2, g.HCENTER |g.VCENTER);
				// This early return skips the translate back at the end, so the shift is undone here.
				if (bPushed && imgFrame != null) {
					g.translate(-2, -2);
				}
				return;
			}
			else {
				g.drawImage(imgSrc, width/2, height*.381f, g.HCENTER |g.VCENTER);
				y = height*.84f;
			}
		} else { 
			y = height/2;
		}


		g.setFontSize(20);
		g.setFontColor(0x00FFFFFF,-7);
		float strlen = g.getStringPixelLength(strTitle);
		// Example: a 180-pixel title on a 100-wide button has a limit of 90, so the font becomes
		// 20*90/180 = 10.
		if( strlen > width* 0.9f ) g.setFontSize(20*width*0.9f/strlen);
		g.drawString(strTitle, x, y, g.HCENTER | g.VCENTER);
		g.setFontSize(20);


		if (nSelect > 0) {
			g.setFontSize(15);
			g.setFontColor(0x00FFFFFF,0xFFFFFFFF);

			float fx2 = width*0.831f;
			float fy2 = g.FNT_HEIGHT/2 + 5;
			g.setColor(0x00FFFFFF);
			g.drawArc(fx2,fy2,8);
			g.setColor(0x00EA4C06);
			g.fillArc(fx2,fy2,8.2f);
			// Counts of 10 or more are shown as "!" so the badge stays one character.
			g.drawString(nSelect < 10 ? Integer.toString(nSelect) : "!",fx2,fy2,g.HCENTER | g.VCENTER);

		}

		if (bPushed && imgFrame != null) {
			g.translate(-2, -2);
		}
	}
}
