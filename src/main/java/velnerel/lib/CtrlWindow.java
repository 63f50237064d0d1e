/*
 * Builds a window frame whose subStyle bits choose a 60-px title bar, a 5-px edge, a see-through
 * body, a close button and reserve mode. The client area is inset by margin and TitleHeight. The
 * client getters, adjustHeight and fillParent all read these values, so they reflect the last
 * rebuild or setNCMargin. In reserve mode rebuild places a sibling that paints nothing just before
 * this window and gives it the texture from the current render image. These siblings are closed
 * when the window closes or is finalized.
 */
package velnerel.lib;

import java.util.Stack;

public class CtrlWindow extends CtrlBase {
	public static final int WINDOW_TITLE = 0x01;
	public static final int WINDOW_SIMPLE_EDGE = 0x02;
	public static final int WINDOW_CLOSE_ENABLE = 0x04;
	public static final int WINDOW_MODAL = 0x08;
	public static final int WINDOW_Transparent = 0x10;
	public static final int WINDOW_Reserve = 0x20;
	private float TitleHeight = 60;
	private float margin = 0;
	
	CtrlButton	CloseButton = null;
	CtrlButton.ClickHandler	onCancel = null;
	CtrlButton.ClickHandler	onLongCancel = null;
	/**
	 * Siblings created by reserve-mode rebuilds, closed last-in first-out.
	 */
	Stack<CtrlBase> dummys = new Stack<CtrlBase>();
	
	@Override
	public void finalize() {
		closeDummys();
		super.finalize();
	}
	
	@Override
	public void close() {
		closeDummys();
		super.close();
	}
	
	void closeDummys()
	{
		while(!dummys.isEmpty())
			dummys.pop().close();
	}
	public	void	rebuild(int subStyle)
	{
		// If fStyle comes out different from before, the cached render image is recycled and
		// cleared further down.
		int sty0 = fStyle;
		fStyle = 0;
		fSubStyle = subStyle;
		setVisible(true);
		
		if ((fSubStyle & WINDOW_Transparent) == WINDOW_Transparent )
			fStyle |= CTRL_SEETHROUGH;
		if (imgRender != null) {
			if ((fSubStyle & WINDOW_Reserve) == WINDOW_Reserve) {
				CtrlBase dmy = new CtrlBase() {
					@Override
					public	void	OnPaint(Graphics g) {
					}
				};
				dmy.setBounds(x, y, width, height).setProperty(true, true).imgRender = Image.moveTextureOnly(imgRender);
				// Links dmy into the parent's doubly linked child list just before this window. If
				// this window was the first child, dmy becomes the parent's head, so parent must
				// be set.
				if (prev != null) {
					prev.next = dmy;
					dmy.prev = prev;
				} else {
					parent.child = dmy;
				}
				prev = dmy;
				dmy.parent = parent;
				dmy.next = this;
				dummys.push(dmy);
			}
			// The render bitmap is cleared to transparent after its texture has been handed to
			// dmy.
			imgRender.bmp.eraseColor(0);
		}
		removeChildren();
		if (sty0 != fStyle && imgRender != null) {
			imgRender.bmp.recycle();
			imgRender = null;
			gRender = null;
		}
		margin = 0;
		TitleHeight = 0;
		
		setEnable(true);
		if ((fSubStyle & WINDOW_TITLE) == WINDOW_TITLE) {
			TitleHeight = 60;
		}
		if ((fSubStyle & WINDOW_SIMPLE_EDGE) == WINDOW_SIMPLE_EDGE)
			margin = 5;
	}
	public	void	setNCMargin(float m) {
		margin = m;
	}
	
	public	void	adjustHeight(float h) {
		// h is the client height: margin 5, title 60 and h 300 give 370.
		height = margin * 2 + TitleHeight + h;
	}
	
	public	float	getClientWidth() {
		return width - margin*2;
	}
	
	public	float	getClientHeight() {
		return height - TitleHeight - margin*2;
	}
	
	public	float	getClientLeft() {
		return margin;
	}
	
	public	float	getClientTop() {
		return margin + TitleHeight;
	}
	
	
	public	void	registerCancelHandler(CtrlButton.ClickHandler onCancel)
	{
		this.onCancel = onCancel;
	}
	public	void	registerLongCancelHandler(CtrlButton.ClickHandler onLong)
	{
		this.onLongCancel = onLong;
	}
	
	@Override
	public	void	OnPaint(Graphics g)
	{
		boolean bPaintBorder = false;

		if (imgRender != null)
			g.clearA(0);
		
		if ((fSubStyle & WINDOW_SIMPLE_EDGE) == WINDOW_SIMPLE_EDGE) {
			if ((fSubStyle & WINDOW_Transparent) != WINDOW_Transparent) {
				g.setColor(0x000000);
				g.fillRect(1, 1, width-3, height-3);
			}
			g.setColor(0xFF942B);
			g.drawRect(1, 1, width-3, height-3);
			
			bPaintBorder = true;
		}
		
		if ((fSubStyle & WINDOW_TITLE) == WINDOW_TITLE) {
			if (!bPaintBorder)
				if ((fSubStyle & WINDOW_Transparent) != WINDOW_Transparent) {
					g.setColor(0x000000);
					g.fillRect(0, 0, width, height);
				}
			
			png.drawGeneralImage(g, 4, 2, margin, TitleHeight, width - margin*2, -1, 36);
			g.setFontColor(0xffffff, -1);
			g.setFontSize(32);
			// The title text starts 5 px inside the margin and is centred vertically in the title
			// bar.
			CtrlRichTextBox.drawColorString(g, strTitle, margin + 5, TitleHeight / 2, 6);
		}
	}
	
	public	CtrlButton	addCloseButton() {
		// Removing child 999 first keeps repeated calls from stacking buttons, and the button is
		// still removed when closing is disabled. It is a square of TitleHeight-8, or 64 without a
		// title, in the top-right corner. It is built once with the cancel handlers present at
		// that moment; later handler registrations do not reach it.
		removeChild(999);
		if ((fSubStyle & WINDOW_CLOSE_ENABLE) != WINDOW_CLOSE_ENABLE)
			return null;

		float s = TitleHeight-8;
			
		if (TitleHeight == 0)
			s = 64;
		if (CloseButton == null)
			CloseButton = new CtrlButton(png.loadImageAsDrawable("imgCommon", 13), GameView.getString(android.R.string.cancel), false)
				.registerClickHandler(onCancel)
				.registerLongClickHandler(onLongCancel)
				.setButtonStyle(CtrlButton.BUTTON_SEETHROUGH);
			
		addChild(CloseButton).setBounds(width-s, 0, s, s).setID(999).setEnable(true);
		
		return CloseButton;
	}
	
	public	CtrlBase	fillParent(CtrlBase ctrl) {
		ctrl.setBounds(margin, TitleHeight + margin, width - margin*2, height - TitleHeight - margin*2);
		return ctrl;
	}

	/**
	 * Non-negative insets are measured from the client edges. A negative l or t puts that edge
	 * that far back from the right or bottom, and a negative r or b stretches to the outer edge.
	 * For example, width 400, margin 5, l=10 and r=10 give x=15 and w=370. y is computed below the
	 * title, then shifted by TitleHeight.
	 */
	public	CtrlBase	fillParent(CtrlBase ctrl, float l, float t, float r, float b) {
		if (ctrl == null) return null;	// a question without a menu
		float x = 0;
		float y = 0;
		float w = 0;
		float h = 0;
		
		if (l < 0)
			x = width+l-margin;
		else
			x = margin + l;
		
		if (t < 0)
			y = height+t-TitleHeight-margin;
		else
			y = margin + t;

		if (r < 0)
			w = width - x;
		else
			w = width - margin - r - x;
		
		if (b < 0)
			h = height - TitleHeight - y;
		else
			h = height - TitleHeight - margin - b - y;
		
		ctrl.setBounds(x, y + TitleHeight, w, h);
		return ctrl;
	}
	

	public	boolean	 onInput(int m, int x1, int y1)
	{
		// All input is refused while x and y differ from xTobe and yTobe.
		if (x == xTobe && y == yTobe) {
			return super.onInput(m, x1, y1);
		} else {
			return false;
		}
	}

	/**
	 * Each pointer handler returns inRect, so any touch inside the window counts as consumed even
	 * when no child takes it.
	 */
	protected boolean pointerPressed(int x1, int y1)
	{
		super.pointerPressed(x1, y1);
		return inRect(x1,y1);
	}
	
	protected	boolean	pointerLongPressed(int x1, int y1) {
		super.pointerLongPressed(x1, y1);
		return inRect(x1,y1);
	}
	
	protected	boolean	pointerDragged(int x1, int y1)
	{
		super.pointerDragged(x1, y1);
		return inRect(x1,y1);
	}
	
	protected	boolean	pointerReleased(int x1, int y1)
	{
		super.pointerReleased(x1,y1);
		return inRect(x1,y1);
	}

	
}
