/*
 * Shows a vertically scrolling list of rows, each of which can hold a standalone image, a frame
 * index into a shared image strip, text and an attached object. Rows are stacked top to bottom by
 * their own _height, and the scroll bar child is resized from the summed heights after each change
 * to the row count. A press records the row under the pointer and makes this control the drag
 * anchor. Dragging then moves the scroll bar, and the release selects the row only if
 * scroll.hold(false, y) returns true. OnPaint draws just the rows that intersect the visible
 * height.
 */
package velnerel.lib;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CtrlList extends CtrlBase {
	int RGB_HIGHLIGHT = 0xbbbccf;
	int RGB_SHADOW = 0x000000;
	int RGB_FOCUSED = 0x4e4f6c;
	int RGB_FONT_FOCUSED = 0xffffff;
	int RGB_UNFOCUSED = 0xffffff;
	int RGB_FONT_UNFOCUSED = 0x000000;
	public int RGB_HEADER = 0x835d31;
	protected boolean bRecalcLayout;

	/**
	 * Default row height, read by every RowElement constructor and used as the drawn cell height
	 * in _paintLine.
	 */
	protected int nCellHeight;
	protected int nLineHeight;
	/**
	 * Cached sum of row heights, refreshed as a side effect of getActualHeight.
	 */
	protected int yTotal;
	/**
	 * Index of the row under the last press, highlighted in _paintLine while this control is being
	 * dragged.
	 */
	protected int nFocused;

	/**
	 * Holds the comparator from sort so the recursive qksort calls can reach it.
	 */
	private Comparator<RowElement> comp=null;

	/**
	 * Inner, non-static class, so its constructors copy the enclosing list's current nCellHeight
	 * and width; rows added after setCellHeight get the new height, older rows keep theirs.
	 */
	public class RowElement {

		public Image img;
		public int nImgIndex;
		public String str;
		public Object obj;
		/**
		 * Height the row is reset to when ensureVisible walks past it toward a later row.
		 */
		public float nMinHeight;
		/**
		 * Height ensureVisible assumes for the target row when deciding how far to scroll.
		 */
		public float nMaxHeight;
		public float _height;
		public float _width;

		public RowElement() {
			nMinHeight = nMaxHeight = _height = nCellHeight;
			_width = width;
		}

		RowElement(Image _img, String _str) {
			img = _img;
			str = _str;
			nImgIndex = -1;
			nMinHeight = nMaxHeight = _height = nCellHeight;
			_width = width;
		}

		RowElement(int _nImgIndex, String _str) {
			img = null;
			nImgIndex = _nImgIndex;
			str = _str;
			nMinHeight = nMaxHeight = _height = nCellHeight;
			_width = width;
		}

		RowElement(int _nImgIndex, Image _img, String _str, Object _obj) {
			img = _img;
			nImgIndex = _nImgIndex;
			str = _str;
			obj = _obj;
			nMinHeight = nMaxHeight = _height = nCellHeight;
			_width = width;
		}
	}

	/**
	 * Public, but code that changes it directly skips updateScrollInfo, so the scroll range goes
	 * stale until the next list method recalculates it.
	 */
	public List<RowElement> line;
	public CtrlScrollBar scroll;
	Image imgLinked;
	int _FilePos;
	int nWidthImage;
	boolean bNumSelectEnabled;

	public CtrlList(int _cellHeight, int nDefaultCount) {
		super();
		bRecalcLayout = false;
		nLineHeight = 32;
		// A negative value counts text lines instead of pixels; for example, -2 gives 2 * 32 = 64.
		if (_cellHeight < 0)
			nCellHeight = nLineHeight * (-_cellHeight);
		else
			nCellHeight = _cellHeight;
		line = new Vector<RowElement>(nDefaultCount);
		nSelect = -1;
		nFocused = 0;
		bNumSelectEnabled = true;

		scroll = new CtrlScrollBar(true, 0x00FF942B);
		addChild(scroll);
	}

	public void setCellHeight(int _cellHeight) {
		nCellHeight = _cellHeight;
	}

	/**
	 * Only the maximum height changes; the row's current _height is left as it is.
	 */
	public void setCellMaxHeight(int nID, int nCellMaxHeight) {
		line.get(nID).nMaxHeight = nCellMaxHeight;
		updateScrollInfo();
	}

	public int getCellHeight() {
		return (nCellHeight);
	}

	public float getCellHeight(int nID) {
		RowElement pRow = line.get(nID);
		return pRow._height;
	}

	@Override
	public CtrlBase setBounds(float _x, float _y, float _w, float _h) {
		super.setBounds(_x, _y, _w, _h);
		recalcLayout();
		updateScrollInfo();

		// Rows keep the list width, so existing rows follow a resize.
		for (RowElement pRow : line) {
			pRow._width = _w;
		}
		return this;
	}

	public void setImageList(Image img, int width) {
		imgLinked = img;
		nWidthImage = width;
	}

	public int getImageIndex(int nx) {
		if (nx < 0 || nx >= getSize())
			return -1;
		else
			return (line.get(nx).nImgIndex);
	}

	public String getText(int nx) {
		if (nx < 0 || nx >= getSize())
			return null;
		else
			return (line.get(nx).str);
	}

	public synchronized void removeLine(int i) {
		if (i < 0 || i >= getSize())
			return;
		line.remove(i);
		updateScrollInfo();
	}

	public synchronized void moveTo(int src, int dst) {
		// The element is removed first, so dst is an index into the list after removal.
		line.add(dst, line.remove(src));
	}

	public synchronized RowElement addLine(Image img, String text) {
		RowElement elem = new RowElement(img, text);
		line.add(elem);
		updateScrollInfo();
		return elem;
	}

	public synchronized RowElement addLine(int idImage, String text) {
		RowElement elem = new RowElement(idImage, text);
		line.add(elem);
		updateScrollInfo();
		return elem;
	}

	public synchronized RowElement addLine(int idImage, Image img, String text, Object obj) {
		RowElement elem = new RowElement(idImage, img, text, obj);
		line.add(elem);
		updateScrollInfo();
		return elem;
	}

	public synchronized RowElement insertAt(int nPos, int nImageIdx, Image img, String text, Object obj) {
		RowElement elem = new RowElement(nImageIdx, img, text, obj);
		line.add(nPos, elem);
		updateScrollInfo();
		return elem;
	}

	public synchronized RowElement getAt(int nIdx) {
		if (nIdx < 0 || nIdx >= getSize())
			return null;
		return line.get(nIdx);
	}

	public synchronized Object getObject(int i) {
		if (i < 0 || i >= getSize())
			return null;
		return line.get(i).obj;
	}

	public synchronized void sort(Comparator<RowElement> c) {
		comp=c;
		// A size of 0 or 1 gives r <= l and returns at once; no repaint or scroll update follows.
		qksort(0,line.size()-1);		
	}
	
	/**
	 * Partitions around the middle row: elements the comparator ranks above the pivot collect in
	 * [l, left), equal ones between left and j, and lower ones after j, then both outer ranges
	 * recurse. Higher-ranked rows therefore come first: with a natural integer order, [1,3,2]
	 * becomes [3,2,1].
	 */
	private void qksort(int l,int r)
	{
		int i, j;
		int left = l;
		RowElement pivot,temp;
		
		if(l >= r)
			return;
		pivot = (RowElement)line.get((l+r) >> 1);
		i = l;
		j = r;
		while (i<=j)
		{
			if (comp.compare(pivot,(RowElement)line.get(j)) > 0)
			{
				j--;
				continue;
			}
			
            // The swap brings line[j], which is not below the pivot, to i; j is not decremented,
            // so the element now at j is tested on the next pass.
            temp = (RowElement)line.get(i);
            line.set(i, line.get(j));
            line.set(j, temp);
		    if (comp.compare(pivot,(RowElement) line.get(i)) < 0)
            {
                temp = (RowElement)line.get(left);
                line.set(left, line.get(i));
                line.set(i, temp);
                left++;
            }

			i++;
		}
		qksort(l,left-1);
		qksort(j+1,r);
	}

	public void setObject(int nIdx,Object obj) {
		RowElement elem = line.get(nIdx);
		elem.obj=obj;
	}
	public int getSize() {
		return (line.size());
	}

	public synchronized int getHotItem(int _x, int _y) {
		if (!inRect(_x, _y))
			return -1;
		// Row 0 starts at minus the scroll offset. With offset 10 and 32-pixel rows, row 0 spans
		// -10..22 and row 1 spans 22..54, so y = 30 hits row 1; a y below the last row returns -1.
		float ystartline = -scroll.getScrollPos();
		int index = 0;
		for (RowElement pRow : line) {
			if (_y >= ystartline && _y < ystartline + pRow._height)
				return index;
			ystartline += pRow._height;
			index++;
		}
		return -1;
	}

	public boolean OnSelChange(int nIndex) {
		if (nIndex < 0)
			nIndex = 0;
		// Clamps rather than wraps; on an empty list this stores -1.
		nSelect = (nIndex >= line.size())? line.size() - 1 : nIndex;
		return (true);
	}

	// Parses "imageIndex/text/" pairs; an empty image index means -1.
	public synchronized void addLines(String s) {
		int a = 0;
		int b = 0;
		// Each row needs a trailing slash after its text. For example, "3/Apple//Pear/" gives (3,
		// "Apple") and (-1, "Pear"). A missing closing slash makes substring throw, and a
		// non-numeric index makes parseInt throw.
		while ((a = s.indexOf('/', b)) != -1) {
			int thisIndex = -1;
			if (a != b)
				thisIndex = Integer.parseInt(s.substring(b, a));
			b = a + 1;
			a = s.indexOf('/', b);
			String thisString = (a == b) ? "" : s.substring(b, a);
			line.add(new RowElement(thisIndex, thisString));
			b = a + 1;
		}
		updateScrollInfo();
	}

	public synchronized void setLineImage(int nLine,int nImage) {
		RowElement filler = line.get(nLine);
		filler.nImgIndex = nImage;
	}
	public synchronized void setLineImage(int nLine,Image img) {
		RowElement filler = line.get(nLine);
		filler.img = img;
	}
	public synchronized void setLineText(int nLine,String str) {
		RowElement filler = line.get(nLine);
		filler.str = str;
	}

	public synchronized void removeAll() {
		line.clear();
		scroll.stop();
		updateScrollInfo();
		nSelect = -1;
	}

	public void updateScrollInfo() {
		// Called for its side effect of refreshing yTotal.
		getActualHeight();
		scroll.setScrollInfo(height, yTotal, 0);
		invalidate();
	}

	@Override
	public synchronized float getActualHeight() {
		yTotal = 0;
		for (RowElement pRow : line) {
			// The compound assignment truncates to int at each step, so fractional row heights are
			// dropped.
			yTotal += pRow._height;
		}
		return yTotal;
	}

	/**
	 * Draws nothing; subclasses can override it to paint behind the rows.
	 */
	public void eraseBackground(Graphics g, float w, float h) {

	}

	public synchronized int getMaxTextWidth() {
		int m = 0;
		for (RowElement pElem : line) {
			int w = 0;
			if (pElem.img != null)
				w = (int)pElem.img.getWidth();
			// A linked strip frame replaces, rather than adds to, the standalone image width.
			if (imgLinked != null && pElem.nImgIndex >= 0)
				w = nWidthImage;
			if (pElem.str != null)
				w += GameView.mGameCanvas.getStringPixelLength(pElem.str);
			if (w > m)
				m = w;
		}
		// Adds 6 pixels of padding; an empty list returns 6.
		m += 6;
		return m;
	}

	protected void _paintLine(Graphics g, RowElement pElem, int i, int x, int y) {
		if (i < 0 || i >= line.size())
			return;
		float w = width;
		RowElement elem = line.get(i);
		int xim = 0;
		g.setColor(0);
		g.fillRect(x, y, w, nCellHeight);
		g.setColor(4277577);
		g.line_paint.setStrokeWidth(1.0F);
		// Separator on the last pixel row of the cell, drawn with a 1-pixel stroke before the
		// default stroke is restored.
		g.drawLine(x, nCellHeight + y - 1, x + w, nCellHeight + y - 1);
		g.line_paint.setStrokeWidth(g.defStroke);
		if (elem.img != null) {
			g.drawImage(elem.img, x , nCellHeight / 2 + y, 6);
			xim = (int)elem.img.getWidth();
		}

		int yim = y + 1;
		if (imgLinked != null && elem.nImgIndex >= 0) {
			g.drawSubFrame(imgLinked, elem.nImgIndex, x, yim, nWidthImage, nCellHeight);
			xim = nWidthImage;
		}

		// Clips text to the area right of any image; recoverClip at the end must stay paired with
		// this call.
		g.reserveClip();
		g.clipRect(x + xim, yim - 1, w - xim, nCellHeight + 1);

		if (i == nFocused && GameView.IsDragging(this)) {
			g.setColor(0x292E32);
			g.fillRoundRect(x + xim , yim, w - xim, nCellHeight - 4);
		}
		g.setFontColor(16777215,-1);
		
		int nPrevStart=0;
		int nLastStart=0;
		float height_multi_line=0;
		int Y_Base = yim;
		float max_stringWidth=0;
		// Each '\n'-terminated segment is drawn 20 pixels below the previous one. For "A\nB", "A"
		// is drawn at offset 9 and "B" at offset 29 by the branch below.
		while(elem.str!=null && (nPrevStart=elem.str.indexOf('\n',nPrevStart))!=-1) {
			float now_line_length = 
					(int)g.drawString(elem.str.substring(nLastStart,nPrevStart), x + xim + 2, Y_Base + height_multi_line + 9.0F, 134);
			if(now_line_length>max_stringWidth)
				max_stringWidth = now_line_length;
			nLastStart = ++nPrevStart;
			height_multi_line+=20;
		}

		float len=0;
		// Text with no newline is centred vertically on the fixed cell height, not on the row's
		// own _height.
		if(nLastStart==0)
			len = (int)g.drawString(elem.str, x + xim + 2, Y_Base + height_multi_line + (nCellHeight/2) - 1, 134);
		else
			len = (int)g.drawString(elem.str.substring(nLastStart), x + xim + 2, Y_Base + height_multi_line + 9.0F, 134);
		g.recoverClip();
	}

	@Override
	public synchronized void OnPaint(Graphics g) {
		// Uses the animated scroll position, so rows follow the motion during a fling.
		int scrollPos = (int) scroll.getScrollPosMotion();
		eraseBackground(g, width, height);
		g.setFontColor(0x00ffffff,-1);
		g.setFontSize(defkey.FONT_SIZE);
		
		int y = -scrollPos;
		int lineid = 0;
		synchronized (line) {
			for (RowElement pElem : line) {
				if (y + pElem._height > 0 && y < height)
					_paintLine(g, pElem, lineid, 0, y);
				// Rows after the first one that starts below the visible height are skipped.
				if (y > height)
					break;
				y += pElem._height;
				lineid++;
			}
		}
		// Waits until dragging ends; the selection is scrolled into view only once
		// scroll.reposition() returns false.
		if (bRecalcLayout == true && !GameView.IsDragging(this)) {
			updateScrollInfo();
			if (!scroll.reposition()) {
				bRecalcLayout = false;
				ensureVisible(nSelect, true);
			}
		}
	}

	/**
	 * Wraps around: with 5 rows, -1 becomes 4 and 5 becomes 0; an empty list gives -1.
	 */
	public void setSelect(int sel) {
		if(sel<0) {
			sel = line.size()-1;
		}
		if(sel>=line.size())
			sel=line.isEmpty() ? -1 : 0;
		nSelect=sel;
		ensureVisible(nSelect, true);
		invalidate();
	}

	public synchronized void ensureVisible(int idx, boolean selected) {
		if (idx < 0 || idx >= line.size())
			return;
		int nCur = 0;
		float yOff = 0;
		float hOff = nCellHeight;
		// Rows before idx are collapsed to their minimum height while yOff sums up to the target's
		// top; rows after idx are not touched.
		for (RowElement pElem : line) {
			hOff = pElem.nMaxHeight;
			if (nCur == idx)
				break;
			hOff = pElem.nMinHeight;
			pElem._height = pElem.nMinHeight;
			yOff += hOff;
			nCur++;
		}
		invalidate();

		int nScrollPos = (int) scroll.getScrollPos();
		if (selected == false) {
			if (yOff + hOff < nScrollPos || yOff - hOff > nScrollPos)
				return;
		}
		// Worked case: height 100, 32-pixel rows, idx 5, scroll 0 gives yOff 160 and hOff 32, so
		// the next test scrolls to 160 + 32 - 100 = 92.
		if (yOff < nScrollPos) {
			scroll.AutoScrollTo(yOff);
			return;
		}
		if (hOff < height && yOff + hOff > nScrollPos + height) {
			scroll.AutoScrollTo(yOff + hOff - height);
			return;
		}
		// A row taller than the view is aligned by its top.
		if (hOff > height) {
			scroll.AutoScrollTo(yOff);
			return;
		}
	}

	@Override
	public boolean pointerPressed(int x, int y) {
		// Any press inside the bounds is consumed, even one that hits no row.
		if (inRect(x, y)) {
			int nHot = getHotItem(x, y);
			if (nHot >= 0) {
				nFocused = nHot;
				GameView.setDraggingAnchor(this);
				scroll.hold(true, y);
			}
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean pointerDragged(int x, int y) {
		if (GameView.IsDragging(this)) {
			scroll.setScrollPosMotion(y);
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean pointerReleased(int x, int y) {
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor((CtrlBase) null);
			// The row under the release point is selected only when hold returns true.
			if (scroll.hold(false, y)) {
				int nHot = getHotItem(x, y);
				if (nHot >= 0) {
					OnSelChange(nHot);
				}
			}
			invalidate();
			return true;
		}
		return false;
	}
}
