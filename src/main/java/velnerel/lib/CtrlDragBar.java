/*
 * Horizontal slider that keeps an integer value nSelect inside nMin..nMax and moves it in steps of
 * nUnit. setViewPort can narrow the reachable range. OnPaint draws a track, fills it up to the
 * thumb, and fills the stretch between the old and new value in rgbNew. Pressing on or near the
 * thumb starts a drag through GameView's dragging anchor, and pressing elsewhere on the track
 * moves the value one step toward the press. While the drag lasts and when it is released, x is
 * mapped through getHotItem and then updatePosition.
 */
package velnerel.lib;

public class CtrlDragBar extends CtrlBase {
    static final int BAR_MARGIN = 4;
    static final int BAR_HEIGHT = 48;
    static final int BAR_WIDTH = 24;
    
	public int nMin, nMax, nUnit;
	public int nVMin, nVMax;			// view
	public int nOld;					// old value
	
	public int rgbOld = 0x77B204;
	public int rgbNew = 0x77B204;

/////////////////////////////////////////////////////////////
// Constructor
	public CtrlDragBar(int _nMin, int _nMax, int _nUnit, int _nSelect) {
		// The equal-bounds check runs only after the fields are set. Every x/value mapping divides
		// by nMax - nMin, so equal bounds must be rejected.
		nMin = _nMin; nVMin = _nMin;
		nMax = _nMax; nVMax = _nMax;
		nUnit = _nUnit;
		nSelect = _nSelect;
		nOld = nSelect;
		if(_nMax == _nMin) throw new RuntimeException("DragBar error: nMin(" + _nMin + ")==nMax(" + _nMax + ")");
	}
/////////////////////////////////////////////////////////////
// Methods
	public void setViewPort(int _nVMin, int _nVMax) {
		// Bounds outside nMin..nMax are clamped rather than rejected. The current selection is
		// then pulled inside the new viewport.
		if(_nVMin > _nVMax) throw new RuntimeException("DragBar error: ViewPort min>max(" + _nVMin + ">" + _nVMax + ")");
		if(_nVMin < nMin) _nVMin = nMin;
		if(_nVMax > nMax) _nVMax = nMax;
		if(nSelect < _nVMin) nSelect = _nVMin;
		if(nSelect > _nVMax) nSelect = _nVMax;
		nVMin = _nVMin;	nVMax = _nVMax;
	}
	
	public void OnPaint(Graphics g) {
		g.setColor(0x404040);
		
		float y = height / 2;
		g.fillTitleRect(0, y - height * 0.15f, width, height * 0.3f, 0x404040);
		
		// The thumb centre maps nMin..nMax onto the width minus one thumb and both margins, offset
		// by half a thumb plus a margin. For example, with width 200, range 0..100 and nSelect 50:
		// 50*168/100 + 12 + 4 = 100.
		float x = (nSelect - nMin) * (width - BAR_WIDTH - BAR_MARGIN*2) / (nMax - nMin) + BAR_WIDTH / 2 + BAR_MARGIN;
		g.setColor(0x77B204);
		g.fillTitleRect(0, y - height * 0.15f, x, height * 0.3f, rgbOld);

		// The old-to-new band is drawn only when the two colours differ and the value has moved.
		if(rgbOld != rgbNew && nOld != nSelect) {
			float xOld = (nOld - nMin) * (width - BAR_WIDTH - BAR_MARGIN*2) / (nMax - nMin) + BAR_WIDTH / 2 + BAR_MARGIN;
			g.fillTitleRect(Math.min(x, xOld), y - height * 0.15f, Math.abs(xOld-x), height * 0.3f, rgbNew);
		}

		g.setColor(0xFFFFFF);
		g.fillRoundRect(x - BAR_WIDTH/2f, y - height * 0.4f, BAR_WIDTH, height * 0.8f);
	}
	/**
	 * Every drag and step path comes through here, so an override of OnSelChange sees each change
	 * after it has been clamped to the viewport.
	 */
	public void updatePosition(int pos) {
		if(pos < nVMin) pos = nVMin;
		if(pos > nVMax) pos = nVMax;
		OnSelChange(pos);	invalidate();
	}
	public void OnSelChange(int pos) {
		nSelect = pos;
	}
	/**
	 * This has side effects as well as testing for a hit. A press more than one thumb width left
	 * or right of the thumb centre steps the value by nUnit before returning false.
	 */
	boolean isOnDragBar(int x, int y) {
		float _x = (nSelect - nMin) * (width - BAR_WIDTH - BAR_MARGIN*2) / (nMax - nMin) + BAR_WIDTH / 2 + BAR_MARGIN;
		boolean result = x >= _x - BAR_WIDTH && x <= _x + BAR_WIDTH;
		if(x < _x - BAR_WIDTH) updatePosition(nSelect - nUnit);
		if(x > _x + BAR_WIDTH) updatePosition(nSelect + nUnit);
		return result;
	}
	int getHotItem(int x, int y) {
		// Presses within the first or last thumb-plus-margin snap to the viewport ends. The
		// width==0 check keeps the division below from running on an unlaid-out control.
		if(x <= BAR_WIDTH + BAR_MARGIN || width == 0) return nVMin;
		if(x >= width - BAR_WIDTH - BAR_MARGIN) return nVMax;
		// The offset is divided by the track span, rounded to a whole step and then offset by
		// nMin. For example, with width 200, range 0..100, nUnit 5 and x 100: 84*100/168 = 50,
		// 50/5 = 10, and 10*5 + 0 = 50.
		int ret = Math.round((float)(x - BAR_WIDTH/2 - BAR_MARGIN) * (nMax - nMin) / (width - BAR_WIDTH - BAR_MARGIN*2) / nUnit) * nUnit + nMin;
		if(ret < nVMin) return nVMin;
		if(ret > nVMax) return nVMax;
		return ret;
	}
	public boolean pointerPressed(int x, int y) {
		if(inRect(x, y)) {
			// Only a hit on the thumb grabs the drag anchor. On a miss, isOnDragBar has already
			// stepped the value.
			if(isOnDragBar(x, y)) {
				updatePosition(getHotItem(x, y));
				GameView.setDraggingAnchor(this);
			}
			invalidate();
			return true;
		}
		return false;
	}
	public boolean pointerDragged(int x, int y) {
		if(GameView.IsDragging(this)) {
			updatePosition(getHotItem(x, y));
			invalidate();
			return true;
		}
		return false;
	}
	public boolean pointerReleased(int x, int y) {
		if(GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			updatePosition(getHotItem(x, y));
			invalidate();
			return true;
		}
		return false;
	}
}
