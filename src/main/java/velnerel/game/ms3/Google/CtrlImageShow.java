/*
 * Plays a transition that reveals the next image one region at a time beneath a cover image.
 * setNextImage scales the image and its mask, counts one scene for every four mask points, and
 * restarts progress. Each paint draws every scene clipped to its quadrilateral, advances progress,
 * and invalidates again until all scenes have passed. After that the plain background is drawn
 * instead.
 */
package velnerel.game.ms3.Google;

import android.graphics.Path;
import android.graphics.PointF;

import velnerel.lib.CtrlBase;
import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlImageShow extends CtrlBase{
	public Image imgCover = null;
	Image imgNext = null;
	Image maskImg = null;
	int nMaxScene;
	float dProgress = 0.05f, fProgress, xOffset, yOffset;
	long tmStart = 0, tmPlay = 25000;
	Path scene = new Path();
	PointF pt = new PointF();
	@Override
	public void OnPaint(Graphics g){
		if(imgNext != null){
			g.clear(0);
			for(int i=0;i<nMaxScene;i++){
				clipArea(g, i);
				// Scenes not yet passed get an alpha filter, and the current scene's alpha falls
				// as progress moves on; at progress 2.4, scene 2 gets 255 - 102 = 153. Earlier
				// scenes draw unfiltered.
				if((int)fProgress <= i){
					int alpha = 0;
					if((int)fProgress == i){
						alpha = 255 - (int)(255 * (fProgress - i));
					}else alpha = 255;
					g.setImageColorFilter(alpha * 0x1000000);
				}
				g.drawImage(imgNext, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
				g.resetImageColorFilter();
				g.resetClip();
			}
			imgCover.forceSize(width, height);
			g.drawImage(imgCover, 0, 0, Graphics.TOP | Graphics.LEFT);
		}else if(imgBackground != null){
			imgBackground.forceSize(width, height);
			g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// At 0.05 per paint each scene takes 20 frames; setSpeed(true) cuts that to about 7.
		fProgress += dProgress;
		if(fProgress < nMaxScene) this.invalidate();
		else{
			imgNext = null;
			nMaxScene = 0;
		}
	}
	void clipArea(Graphics g, int nID){
		g.resetClip();
		scene.reset();
		int stid = nID * 4;
		for(int i=0;i<4;i++){
			maskImg.getPoint(i+stid, pt);
			if(i == 0) scene.moveTo(pt.x, pt.y);
			else scene.lineTo(pt.x, pt.y);
		}
		// Mask points are relative to the image, so the path moves by the same offset the image is
		// drawn at.
		scene.offset(xOffset, yOffset);
		g.reserveClip();
		g.clipPath(scene);
	}
	public void setSpeed(boolean bFast){
		dProgress = bFast ? 0.15f : 0.05f;
	}
	public void setNextImage(Image aMask, Image aNext){
		xOffset = 22;
		yOffset = 23;
		// Both images cover 733/800 of the width and 374/550 of the height and sit at the fixed
		// 22, 23 offset.
		aNext.forceSize(width * 733f/800.0f, height * 374f/550.0f);
		aMask.forceSize(width * 733f/800.0f, height * 374f/550.0f);
		// Points beyond the last full group of four form no scene.
		nMaxScene = aMask.getPointCount() / 4;
		tmStart = System.currentTimeMillis();
		fProgress = 0;
		this.maskImg = aMask;
		this.imgNext = aNext;
		this.invalidate();
	}
}
