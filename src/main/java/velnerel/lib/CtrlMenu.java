/*
 * A menu control that splits a slash-terminated label list (or a bare item count) into parallel
 * label, width, icon and enabled arrays. It lays items out left to right and wraps them into rows
 * of LINE_HEIGHT. _setMenu sizes the arrays and picks the row height, adjustWidth then fixes each
 * item width from the align type and counts rows, and OnPaint and getHotItem walk the same
 * wrapping layout to draw and hit-test. A touch selects an item on press, and OnSelChange runs
 * only when the release lands on that same item.
 */
package velnerel.lib;

import android.graphics.RectF;

public class CtrlMenu extends CtrlBase {
	/**
	 * The high nibble of the constructor type picks one of these display styles; the low nibble
	 * picks one of the align constants below.
	 */
	public static final int TYPE_TEXT = 0x00;
	public static final int TYPE_BUTTON = 0x10;
	public static final int TYPE_ICON = 0x20;
	public static final int TYPE_TEXTICON = 0x30;

	public String strHelpOnDisabled=null;
	
	public static final int FIXED_VLIST = 0x01; // 한 줄에 하나씩 수직으로 보여준다.
	public static final int FIXED_HLIST = 0x02; // 전체 폭을 항목 수로 나눠서 수평으로 보여준다.
	public static final int FIXED_ICON = 0x03;	// 아이콘 크기로 보여준다. 폭을 넘으면 다음 줄로 넘어간다.
	public static final int ONE_ROW = 0x04;
	public static final int ONE_COLUMN = 0x05;
	public static final int FIXED_GOLDEN = 0x06;	// 길이:높이 = 1:0.75

	public static final int VARIABLE_TEXT_WIDTH = 0;

	Image iMenu[];
	String strMenu[];
	public boolean bEnabled[];
	/**
	 * Pixel width of each item, rewritten by adjustWidth; drawing and hit-testing both wrap on
	 * these values.
	 */
	public float wMenu[];

	public int nMax = 0;
	public int nCol = 0;
	public int nRow = 0;

	int LeftMargin=0;

	int fDisplayType = 0;
	int fAlignType = 0;

	/**
	 * Row count used by getActualHeight, computed in adjustWidth.
	 */
	int nMaxLine;

	/**
	 * Read position in the label string while getNextMenu scans it.
	 */
	protected int _pos;

	float LINE_HEIGHT = 64;
	
	public CtrlMenu(int type) {
		setType(type);
	}
	
	public CtrlMenu(int type, float anchorX, float anchorY, float w, float h) {
		fDisplayType = (type & 0xf0);
		fAlignType = type&0x0f;
		setBounds(anchorX, anchorY, w, h);
	}

	public CtrlMenu(String menu, int nCol, float anchorX, float anchorY, float w, float h) {
		setBounds(anchorX, anchorY, w, h);
		setMenu(menu, nCol,0,0);
	}

	public void setType(int type) {
		fDisplayType = (type & 0xf0);
		fAlignType = type & 0x0f;
	}
	public CtrlMenu(String menu, int nCol, int type, float anchorX, float anchorY, float w, float h) {
		setBounds(anchorX, anchorY, w, h);
		setType(type);
		setMenu(menu, nCol,0,0);
	}
	
	/**
	 * Fills icons for every item from consecutive image numbers starting at nStart, so it must
	 * follow a setMenu call that sized iMenu.
	 */
	public void registerIcons(int res, int nStart) {
		for(int i=0; i<nMax; i++) {
			iMenu[i] = png.prepareImages(res, i+nStart);
		}
	}
	
	public Image registerIcon(int nIndex, int res, int nIconNo) {
		iMenu[nIndex] = png.prepareImages(res, nIconNo);
		return iMenu[nIndex];
	}
	public Image registerIcon(int nIndex, Image icon) {
		iMenu[nIndex] = icon;
		return icon;
	}
	public void EnableIcon(int nIndex, boolean enable) {
		this.bEnabled[nIndex] = enable;
	}
	/**
	 * Keeps the current nCol and nRow, unlike the four-argument overload.
	 */
	public CtrlMenu setMenu(int cnt, int sel) {
		_setMenu(cnt,sel);
		adjustWidth();
		return this;
	}
	public CtrlMenu setMenu(int cnt, int nCol, int nRow, int sel) {
		this.nCol = nCol;
		this.nRow = nRow;
		_setMenu(cnt,sel);
		adjustWidth();
		return this;
	}

	/**
	 * Drops all arrays and rebuilds them for cnt items, each enabled and unlabeled, then resets
	 * the scan position.
	 */
	public void _setMenu(int cnt, int sel) {
		strMenu = null;
		wMenu = null;
		iMenu = null;
		bEnabled = null;

		LeftMargin=0;
		nSelect=sel;
		nMax = cnt;
		_pos = 0;

		strMenu = new String[nMax];
		wMenu = new float[nMax];
		iMenu = new Image[nMax];
		bEnabled = new boolean[nMax];
		for(int i=0; i<nMax; i++) bEnabled[i]=true;


		switch(fDisplayType) {
		case TYPE_TEXT:
			LINE_HEIGHT = 64;
			break;
		case TYPE_BUTTON:
			LINE_HEIGHT = 65;
			break;
		case TYPE_ICON:
		case TYPE_TEXTICON:
			// Icon styles reserve room for the icon plus one line of text below it.
			LINE_HEIGHT = 38 + GameView.FNT_HEIGHT + 4;
			break;
		}
		
		// A fixed row count overrides the style height, e.g. height 200 with nRow 4 gives rows of
		// 50.
		if(nRow!=0) LINE_HEIGHT = height / nRow;
		invalidate();
	}

	/**
	 * Runs two passes over the list: one counts the items to size the arrays, the next cuts each
	 * label and measures it. Counting stops at an empty label or a missing trailing slash. So
	 * "A/B//C/" gives two items and "A/B" gives one.
	 */
	public CtrlMenu setMenu(String cmdList, int nCol, int nRow, int sel) {
		this.nCol = nCol;
		this.nRow = nRow;
		_pos = 0;		
		int c=0;
		while(getNextMenu(cmdList)) { ++c; }
		_setMenu(c, sel);
		_pos = 0;

		// Update menu labels and widths
		int i=0;
		int p;
		while(true) {
			p = _pos;
			if(!getNextMenu(cmdList)) break;

			// _pos now sits just past the slash, so _pos-1 excludes it from the label.
			String m = cmdList.substring(p, _pos-1);
			strMenu[i] = m;
			// Natural text width plus 6 px, kept only when no column count or fixed align type
			// replaces it.
			wMenu[i] = 6 + (int)CtrlRichTextBox.getLinePixelWidth(strMenu[i],0,false);
			i++;
		}
		adjustWidth();
		return this;
	}

	private void adjustWidth() {
		int i;
		nMaxLine=1;
		// A column count wins over the align type, e.g. width 300 with nCol 3 gives 100 per item.
		if(nCol!=0) {
			for(i=0; i<wMenu.length; i++) {
				wMenu[i] = width / nCol;
			}
		} else {
			switch(fAlignType) {
			case CtrlMenu.FIXED_VLIST:
				nMaxLine = wMenu.length;
				for(i=0; i<wMenu.length; i++) {
					wMenu[i] = width;
				}
				break;
			case CtrlMenu.FIXED_HLIST:
				for(i=0; i<wMenu.length; i++) {
					wMenu[i] = width/wMenu.length;
				}
				break;
			case CtrlMenu.FIXED_ICON:
				for(i=0; i<wMenu.length; i++) {
					wMenu[i] = 50;
				}
				break;
			case CtrlMenu.ONE_ROW:
				for(i=0; i<wMenu.length; i++) {
					wMenu[i] = width/wMenu.length;
				}
				LINE_HEIGHT = height;
				break;
			case CtrlMenu.ONE_COLUMN:
				for(i=0; i<wMenu.length; i++) {
					wMenu[i]=this.width-1;
				}
				break;
			case CtrlMenu.FIXED_GOLDEN:
				for(i=0; i<wMenu.length; i++) {
					// For example, a 48 px row gives items 64 px wide.
					wMenu[i]=LINE_HEIGHT*4/3;
				}
				break;
			}
		}
		finalize();			

		// Only flowing layouts wrap. As in OnPaint, an item that would pass the control width starts
		// another row, unless it is the first of its row.
		if(fAlignType == VARIABLE_TEXT_WIDTH || fAlignType == FIXED_ICON) {
			int x = 0;
			for(i=0; i<wMenu.length; i++) {
				if(x!=0 && x+wMenu[i]>width) {
					x=0;
					nMaxLine++;
				}
				x+=wMenu[i];
			}
		}
	}

	@Override
	public float getActualHeight() {
		return LINE_HEIGHT * nMaxLine;
	}
	public String getSelectedMenuText() {
		return strMenu[nSelect];
	}
	public int getMenuCount() {
		return nMax;
	}

	/**
	 * Moves _pos past the next '/'. It returns false when the '/' sits exactly at _pos, meaning an
	 * empty label or an end marker, or when no '/' is left. A null list throws.
	 */
	boolean getNextMenu(String cmdList) {
		if(cmdList==null) {
			throw new RuntimeException("Menu item does NOT completed or missing.");
		}
		int p;

		p = cmdList.indexOf('/', _pos);
		if(p==_pos || p<0) { return false; }
		_pos = p+1;
		return true;
	}



	@Override
	public void OnPaint(Graphics g) {
		// Rows advance by LINE_HEIGHT, and drawing stops once the remaining height cannot hold a
		// full row.
		int i, x = LeftMargin;
		int y = 0;
		
		if(imgRender!=null) g.clearA(0xff<<24);

		Image icon;
		loop:
		for(i=0; i<nMax; i++) {
			if(x!=0) {
				if(x+wMenu[i]>width) {		// 로우를 증가시킨다
					x=0;
					y+=LINE_HEIGHT;
					if(height-y<LINE_HEIGHT) break loop;
				}
			}
			switch(fDisplayType) {
			case CtrlMenu.TYPE_BUTTON:
				String label = strMenu[i];
				int flat_bg = 0;
				// A '!' anywhere in the label selects a different background for that button.
				if(label.indexOf('!')>=0) flat_bg = 0x80419D;
				drawFlatButton(g, label, x+2, y, wMenu[i]-4, LINE_HEIGHT-4, nSelect==i?0xff942b:flat_bg, bPushed&&nSelect==i);
				break;
			case CtrlMenu.TYPE_ICON:
				icon = iMenu[i];
				if(icon!=null) {
					// Only unselected icons get a color filter, and its value depends on whether
					// the item is enabled.
					if(nSelect!=i) g.setImageColorFilter(bEnabled[i]?0x80000000:0xffa0a0a0);
					g.drawImage(iMenu[i], x+19, y+19, 3);
					g.resetImageColorFilter();

					g.setFontColor(0xffffff, 0xffffffff);
					if(strMenu[i]!=null) {
						g.drawString(strMenu[i], x + 19, y + LINE_HEIGHT, 33);
					}
				} else {
					g.setColor(nSelect==i ? 0xffd900:0);
					g.fillRect(x, y, 38,38);
					g.setFontColor(nSelect==i ? 0 : 0xffffff, 0xffffffff);
					g.drawString(strMenu[i], x + 24, y+24, 3);
				}
				break;
			case CtrlMenu.TYPE_TEXTICON:
				int flat_bg1 = strMenu[i].indexOf('!')<0 ? 0 : 0x80419D;
				drawFlatButton(g, strMenu[i], x+2,y, wMenu[i]-4, LINE_HEIGHT-4, nSelect==i?0xff942b:flat_bg1,  (bPushed&&nSelect==i));
				break;
			case CtrlMenu.TYPE_TEXT:
				g.drawString(strMenu[i], x, y, 20);
				if(nSelect==i) {
					// The selected text item is underlined with a highlight; the others are
					// underlined in the font background color.
					g.drawHFlow(x, g.FNT_HEIGHT + y, wMenu[i]-5, 0, 0, 0xffff00);
				} else {
					g.setColor(g.getFontBgColor());
					g.fillRect(x, g.FNT_HEIGHT + y, wMenu[i]-5,1);
				}
				break;
			default:
				break;
			}
			x+=wMenu[i];
		} // for
	}

	/**
	 * Draws s wrapped to width w, breaking where the text width reaches w or after a newline, 16
	 * px per line, and returns the total height drawn. On a width break r steps back one
	 * character, so that character opens the next line.
	 */
	int drawTextBox(Graphics g, String s, int x, int y, int w) {
		int len = s.length();
		int l=0;
		int off=0;
		int r=1;
		while(len!=l) {
			float width = g.getStringPixelLength(s.substring(l, r));
			if(width>=w || r==len || s.charAt(r-1)=='\n') {
				if(width>=w) r--;

				g.drawString(s.substring(l, r), x, y + off, 20);
				off += 16;				
				l = r;
			}
			r++;
		}
		return off;
	}

	public static void drawFlatButton(Graphics g, String strMenu, float x , float y, float w, float h, int color, boolean bPushed) {
		startDraw: do {
			g.save();
			if(bPushed) {
				g.fillTitleRect(x,y,w,h, 0xa0a0a0);
				g.drawGradientRect(x+2, y+2, w-4, h-4, 0xff808080, 0xffa0a0a0);
			} else {
				g.fillTitleRect(x,y,w,h, 0xa0a0a0);
			}
			g.setColor(0x808080);
			g.drawRoundRect(x+2,y+2,w-3,h-3);
			if(strMenu!=null) {
				g.setFontColor(0xffffff, 0xfffffff9);
				g.setFontSize(defkey.FONT_SIZE);
				int p = strMenu.indexOf('\n');
				if(p<0) {
					float aw = CtrlRichTextBox.getLinePixelWidth(strMenu,0, false);
					// A label wider than 90% of the button shrinks the font proportionally, e.g. w
					// 100 and text width 120 give FONT_SIZE × 90/120.
					if(aw>w*0.9f) {
						g.setFontSize(defkey.FONT_SIZE*w*0.9f/aw);
					}
					CtrlRichTextBox.drawColorString(g, strMenu, x+w/2, y+h/2, 3);
				} else {
					float oy = y+h/2;
					int cnt=1;
					// Counts lines as newlines plus one; "a\nb" gives 2, so the block starts one
					// line-height above center.
					for(int q=p; q>=0;) {
						q = strMenu.indexOf('\n', q+1);
						cnt++;
					}				
					oy -= cnt * g.FNT_HEIGHT/2;
					int q=-1;
					while(true) {
						p = strMenu.indexOf('\n', q+1);
						if(p==-1) {
							g.drawString(strMenu.substring(q+1), x+w/2, oy, 17);
						} else {
							g.drawString(strMenu.substring(q+1, p), x+w/2, oy, 17);
						}
						q=p;
						oy+=g.FNT_HEIGHT;
						if(p<0) break;
					} // while
				}
				
			}
			g.restore();
		} while(false);
	}

	/**
	 * Repeats the OnPaint wrapping walk from x 0 and returns the enabled item whose rectangle
	 * overlaps the finger square most, or -1. Touching a disabled item only shows
	 * strHelpOnDisabled, and only during the press, when bAsyncMode is true.
	 */
	int getHotItem(int abs_x, int abs_y, boolean bAsyncMode){
		float x=0;
		float y=0;
		float best_area = 0;
		int best_i=-1;
		loop:
			for(int i=0; i<nMax; i++) {
				if(x!=0) {
					if(x+wMenu[i]>width) {		// 로우를 증가시킨다
						x=0;
						y+=LINE_HEIGHT;
						if(height-y<LINE_HEIGHT) break loop;
					}
				}
				float area = CtrlMenu.inFingerRect(x,y,wMenu[i], LINE_HEIGHT, abs_x, abs_y);
				if(area>best_area) {
					if(!bEnabled[i]) {
						if(bAsyncMode && strHelpOnDisabled!=null) {
							GameView.showBriefMsg(strHelpOnDisabled);
						}
					} else {
						best_i = i;
						best_area = area;
					}
				}
				x+=this.wMenu[i];
			}
		return best_i;
	}
	// 좌표 p 주변의 손가락 영역과 rect 의 교집합 넓이 리턴
	public static float inFingerRect(float ax, float ay , float w, float h, int px, int py) {
		RectF overlap = new RectF(ax,ay,ax+w,ay+h);
		RectF finger = new RectF(px-defkey.FINGER_POINT_SIZE,py-defkey.FINGER_POINT_SIZE,
				px+defkey.FINGER_POINT_SIZE,py+defkey.FINGER_POINT_SIZE);
		if(!overlap.setIntersect(overlap, finger))
			return 0;
		return overlap.width() * overlap.height();
	}

	
	boolean bPushed = false;
	@Override
	public boolean pointerPressed(int abs_x, int abs_y) {
		// Claims dragging so that later drag and release events come back to this control.
		if(!inRect(abs_x, abs_y)) return false;
		int nPressed = getHotItem(abs_x, abs_y, true);
		if(nPressed>=0) {
			GameView.setDraggingAnchor(this);
			nSelect = nPressed;
			bPushed = true;
			invalidate();
			return true;
		} else {
			return false;
		}
	}

	// GameView에서 Dragging Handle인 상태에서 터치된 경우 여기로 넘어온다.
	@Override
	public boolean pointerDragged(int abs_x, int abs_y) {
		if(GameView.IsDragging(this)) {
			// The pushed look stays only while the finger is over the item pressed first.
			bPushed = getHotItem(abs_x, abs_y, false)==nSelect;
			invalidate();
		}
		return false;
	}

	@Override
	public boolean pointerReleased(int abs_x, int abs_y) {
		if(GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);

			int p = getHotItem(abs_x, abs_y, false);
			bPushed = false;
			
			invalidate();
			if(p>=0) {
				// Sliding off the pressed item and releasing elsewhere selects nothing.
				if(p==nSelect) OnSelChange(p);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Subclasses override this to react to a confirmed choice; the base only records it.
	 */
	public boolean OnSelChange(int nselected) {
		this.nSelect = nselected;
		return true;
	}
}
