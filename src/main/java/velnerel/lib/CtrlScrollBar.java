/*
 * Turns touch drags into a scroll position with momentum and draws a thin indicator that fades in
 * and out. A drag is hold(true, py), then setScrollPosMotion for each move, then hold(false, py);
 * the move calls leave behind a velocity vH. Each frame getScrollPosMotion advances the position.
 * It stays frozen while held and eases toward a target in auto mode. Otherwise it coasts on vH,
 * which doLocomotion decays, and then settles on a multiple of yInterval or is pulled back into
 * 0..hDocument-hPage. Most members are synchronized because paint and input calls share these
 * fields.
 */
package velnerel.lib;

import android.os.SystemClock;

public class CtrlScrollBar extends CtrlBase {
	float hPage;
	float hDocument;
	private float vH = 0;
	private float yInterval = 0;
	private float yScrollPos;
	private float yAutoTobe = 0;
	private float fAutoRate = 1;
	float yScrollHold;
	boolean bHold = false;
	boolean bVertical = true;
	boolean bAutoMode = false;
	int _py;
	int pyHold;
	long tGrabed;
	
	public int rgbBase = 0x404040;
	int nAlpha = 0;

	static final int SCROLLED_TOP = -1;
	static final int SCROLLED_BOTTOM = 1;
	
	/**
	 * Position resets to 0 only when the content fits. hDocument is never below hPage, so the
	 * largest position, hDocument-hPage, is never negative. A yInterval of 0 turns snapping off.
	 */
	public synchronized CtrlScrollBar setScrollInfo(float hPage, float hContent, float yInterval)
	{
		this.hPage = hPage;
		if (hContent <= hPage)
			yScrollPos = 0;
		
		hDocument = Math.max(hContent, hPage);
		this.yInterval = yInterval;
		setVisible(true);
		return this;
	}

	public boolean isScrollNeed() {
		return hDocument > hPage;
	}
	
	/**
	 * Drags are not clamped, so the position can pass either end until reposition or coasting
	 * pulls it back.
	 */
	public int getScrolledPosition() {
		if (yScrollPos < 0)
			return SCROLLED_TOP;
		if (yScrollPos > hDocument - hPage)
			return SCROLLED_BOTTOM;
		return 0;
	}
	
	@Override
	public void	setVisible(boolean f) {
		// The argument is ignored: the bar shows only when the content is longer than the page.
		super.setVisible(hDocument > 0 && hPage < hDocument);
	}
	
	@Override
	public	void	recalcLayout()
	{
		if (parent != null) {
			if (bVertical) {
				hPage = parent.height;
				// The bar is a 4-pixel strip on the right or bottom edge, and the page length
				// follows the parent's size.
				setBounds(parent.width-4, 0, 4, parent.height);
			} else {
				hPage = parent.width;
				setBounds(0, parent.height-4, parent.width, 4);
			}
		}
	}
	
	public CtrlScrollBar setScrollPos(float py) 
	{
		synchronized (this) {
			yScrollPos = py;
			invalidate();
			return this;
		}
	}

	public void stop() {
		vH = 0;
		fMoved = 0;
		bAutoMode = false;
		yScrollHold = yScrollPos;
	}

	/**
	 * A grab clears velocity, auto mode and the moved distance, and sets the drag anchor. A
	 * release decays vH once. The return value is true while the finger has moved 10 px or less in
	 * total since the grab, which tells a tap from a drag.
	 */
	public synchronized boolean hold(boolean f, int py)
	{
		bHold = f;
		if (f) {
			vH = 0;
			fMoved = 0;
			bAutoMode = false;
			_py = py;

			pyHold = py;
			yScrollHold = yScrollPos;
			tGrabed = SystemClock.elapsedRealtime();
		}
		doLocomotion();
		if (!f) 
			tGrabed = 0;
		return isHolding();
	}
	
	public boolean isHolding() {
		return fMoved <= 10;
	}

	public CtrlScrollBar(boolean vertical, int color) {
		bVertical = vertical;
		rgbBase = color;
		bVisible = false;
		bTransparent = true;
	}
	
 	float fMoved;
	public synchronized void setScrollPosMotion(int py) {
		long t = SystemClock.elapsedRealtime();
		// The position moves opposite to the finger from the anchor. For example, anchor 500 and
		// finger 440 give yScrollHold+60. Velocity is the distance scrolled since the anchor
		// divided by the milliseconds elapsed.
		float dy = pyHold-py;
		bAutoMode = false;
		
		if (t - tGrabed > 0)
			vH = (yScrollPos - yScrollHold) / (float)(t - tGrabed);
		fMoved += Math.abs(py-_py);
		
		yScrollPos = yScrollHold + dy;
	
		// A step of 3 px or less moves the anchor here, so velocity is measured only from the
		// latest slow point, and a pause before release leaves little momentum.
		if (Math.abs(py - _py) <= 3) {
			yScrollHold = yScrollPos;
			pyHold = py;
			tGrabed = t;
		}
		_py = py;
		invalidate();
	}
	
	/**
	 * Starts an eased return when the position is past an end or the content fits, and reports
	 * whether it did.
	 */
	public boolean reposition() {
		if (yScrollPos < 0) {
			AutoScrollTo(0);
			return true;
		} 
		if (yScrollPos > hDocument - hPage) {
			AutoScrollTo(hDocument - hPage);
			return true;
		}
		if (hDocument <= hPage) {
			AutoScrollTo(0);
			return true;
		}
		return false;
	}
	
	public void AutoScrollTo(float yPosTobe) {
		AutoScrollTo(yPosTobe, 0.2f);
	}
	
	/**
	 * Targets strictly inside the range round to the nearest yInterval multiple (interval 100,
	 * target 260 gives 300). The ends are only clamped, so they stay reachable.
	 */
	public void AutoScrollTo(float yPosTobe, float rate) {
		bAutoMode = true;
		fAutoRate = rate;
		yAutoTobe = (
				yInterval > 0 && yPosTobe > 0 && yPosTobe < hDocument - hPage? Math.round(yPosTobe / yInterval) * yInterval : yPosTobe
			);
		if (yAutoTobe < 0)
			yAutoTobe = 0;
		if (yAutoTobe > hDocument - hPage)
			yAutoTobe = hDocument - hPage;
		
		if (yScrollPos != yAutoTobe)
			parentInvalidate();
	}
	
	private void	parentInvalidate() {
		if (parent != null)
			parent.invalidate();
		else
			invalidate();
	}
	
	public synchronized float getScrollPosMotion() {
		if (bHold) {
			// do nothing
		} else if (bAutoMode) {
			// Auto mode ends only when approach returns exactly the target; until then a parent
			// repaint is requested every frame.
			yScrollPos = MathExt.approach(yScrollPos, yAutoTobe, fAutoRate, 1.0f);
			if (yScrollPos != yAutoTobe)
				parentInvalidate();
			else 
				bAutoMode = false;
		} else {
			doLocomotion();
			// Scales the per-millisecond velocity by 30 to get this frame's step.
			float dy = vH * 30f;
					
			yScrollPos += dy;
			if (yScrollPos < 0 || yScrollPos > hDocument-hPage) {
				vH = 0;
				// AutoScrollTo clamps the target, so an overscroll eases back to the nearest end
				// at rate 0.5.
				AutoScrollTo(yScrollPos, 0.5f);
			} else {
				// Coasting stops once the step is at most 1 + yInterval/8 (interval 80 gives 11
				// px), then settles on the nearest multiple.
				if (Math.abs(dy) <= 1 + yInterval * 0.125f) {
					vH = 0;
					if (yInterval > 0) {
						AutoScrollTo((float)Math.round(yScrollPos / yInterval) * yInterval);
					} else {
						AutoScrollTo(yScrollPos);
					}
				}
			}
		}
		return yScrollPos;
	}
	
	public synchronized boolean	isMoving() {
		return bHold || vH != 0 || bAutoMode;
	}
	
	public synchronized void doLocomotion() {
		// Called on release and on each coasting frame; nonzero velocity keeps repaints coming.
		vH /= 1.054f;
		if (vH != 0) {
			parentInvalidate();
		}
	}
	
	public synchronized float getScrollPos() {
		return yScrollPos;
	}

	public synchronized boolean inPage(int i) {
		return i >= yScrollPos && i < yScrollPos + hPage;
	}

	
	@Override
	public	void	OnPaint(Graphics g)
	{
		if (vH != 0 || GameView.IsDragging(this.parent)) {
			// Alpha closes a quarter of its gap to 255 per paint while moving (0, 64, 112) and
			// loses a quarter otherwise. Invalidating while above 0 keeps the fade running.
			nAlpha = 255-(int)((255-nAlpha) * 0.75f);
		} 
		else {
			nAlpha = (int)(nAlpha * 0.75f);
		}
		if (nAlpha > 0) {
			g.default_paint.setColor(rgbBase | (nAlpha << 24));
			drawScrollToken(g, bVertical ? height : width);
			g.default_paint.setColor(0xFF000000);
			invalidate();
		}
	}
	
	public	void	drawScrollToken(Graphics g, float viewLength) {
		// Thumb length is the page-to-document ratio of the track, at least 5 px. For example,
		// track 400, page 400 and document 1600 give 100. Position 600 of 1200 then gives offset
		// 150. Overscroll shrinks the thumb against the end instead of moving it off the track.
		float dh = Math.min(hPage * viewLength / hDocument, viewLength);
		if (dh < 5)
			dh = 5;
		
		float offs = (viewLength - dh) * yScrollPos / (hDocument - hPage);
		
		if (offs < 0) {
			dh = Math.max(5, dh + offs);
			offs = 0;
		}
		if (offs > viewLength - dh) {
			dh = Math.max(5, viewLength - offs);
			offs = viewLength - dh;
		}

		if (bVertical) {
			g.fillRoundRect(0, offs, width, dh, 2, 2);
		} else {
			g.fillRoundRect(offs, 0, dh, this.height, 2, 2);
		}
	}
}
