/*
 * Abstract base for a tree of drawable controls: each node keeps a parent, a first child and
 * doubly linked siblings, and its position is relative to its parent. Redraw is driven by
 * rcInvalid, a dirty rectangle in the control's own coordinates: isValid walks the tree to find
 * dirty nodes, and paint or Render then translates, clips to that rectangle, calls OnPaint and
 * recurses into the children. Input enters through onInput, is turned into local coordinates and
 * is offered to the children from the last to the first before the control's own handlers run.
 * xOrg, yOrg, xTobe and yTobe let doPan slide a control toward an offset from its resting place,
 * one step per call. mGameView and png are static, so every control shares them.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class CtrlBase {

	public static final int CTRL_SEETHROUGH	= 0x80000000;	// 부모(뒤에 있는)화면을 보이게한다.
	public static final int CTRL_DEFAULT	= 0;

	/**
	 * x and y are relative to the parent control; getScreenX and getScreenY add up the ancestors'
	 * offsets to turn them into screen positions.
	 */
	public float x, y, width, height;
	public String strTitle;
	public int id, nSelect = 0;
	public int fStyle = CTRL_DEFAULT;
	public int fSubStyle = CTRL_DEFAULT;
	public int rgbBase = 0;
	public float alpha = 1f;								// OPENGL Alpha value
	public static GameView mGameView;						// GLViewer 객체
	public static ImagePool png;							// 외부이미지 로딩

	protected Image imgRender = null;						// 객체 전용 Offscreen Image for Render to Screen
	protected CtrlBase parent = null, child = null, next = null, prev = null;
	public Image imgBackground = null;
	/**
	 * Kept in local coordinates, from (0,0) to (width,height); an empty rectangle means nothing of
	 * this control itself needs repainting.
	 */
	protected RectF rcInvalid = new RectF();						// updated invalid-screen-rect
	/**
	 * Zero means no invalidate is scheduled; otherwise this is the time in milliseconds at which
	 * isValid or isValidated will invalidate the whole control.
	 */
	private long tmNextInvalidate = 0;
	protected Graphics gRender = null;						// OPENGL전용 Render Graphics Interface 객체
	public boolean bVisible = true;
	public boolean bDisabled = false;						// EnableWindow() temporarly 적용
	public boolean bTransparent = false;					// invalidate시 모든 Parent를 Validate 해제한다.
	public float xOrg, yOrg;								// Reference for animation
	public float xTobe, yTobe;

	@Override
	public void finalize() {
		if (imgRender != null) {
			imgRender.destroy();
			imgRender = null;
			gRender = null;
		}
		imgBackground = null;

		for (CtrlBase c = child; c != null; c = c.next) {
			c.finalize();
		}
	}
	public void close() {
		// Unlinks the control from its siblings, and from the parent's head pointer when it is the
		// first child, before releasing its resources.
		if (parent!=null && parent.child==this) parent.child = next;
		if (prev!=null) prev.next = next;
		if (next!=null) next.prev = prev;

		finalize();
	}

	public Image saveBackground(Graphics g) {
		// getScreenX(x) adds only the ancestors' offsets, which turns the parent-relative x into a
		// screen coordinate.
		imgBackground = Image.createImage(g, getScreenX(x), getScreenY(y), width, height);
		return imgBackground;
	}

	public CtrlBase setID(int id) { this.id = id; return this; }
	public void setStyle(int style) { this.fStyle = style; }
	public void setSubStyle(int style) { this.fSubStyle = style; }

	public CtrlBase setGLAlpha(float a) { this.alpha = a; return this; }

	public CtrlBase setText(String strTitle) {
		this.strTitle = strTitle;
		invalidate();
		return this;
	}

	protected boolean restoreBackground(Graphics g) {
		if (imgBackground == null) return false;
		// Draws the saved image at local (0,0), so callers are expected to have translated g to
		// this control already.
		g.drawBitmap(imgBackground.bmp, null, new RectF(0, 0, width,height),null);
		return true;
	}

	public abstract void OnPaint(Graphics g);

	public boolean OnEmbededDraw(Graphics g, float x, float y) {
		// Draws the control at a caller-chosen spot without its children or any dirty clipping,
		// and clears its dirty state. Its x and y are overwritten, and it is also re-enabled.
		this.x = x; this.y = y;
		bDisabled = false;
		rcInvalid.setEmpty();
		if (g.quickReject(x, y, x+width, y+height, Canvas.EdgeType.AA)) return false;
		// translate offset x and y values in Graphics
		g.translate(x, y);
		OnPaint(g);
		// restore offset x and y values in Graphics
		g.translate(-x, -y);
		return true;
	}

	public boolean Render() {
		// Only controls that own an offscreen Graphics draw here, and only when some part of their
		// subtree is dirty.
		if (gRender==null || isValid()) return false;
		if (!isVisible()) { // not visible
			// 감춰진 윈도우는 validate시킨다(invalidate 방지)
			rcInvalid.setEmpty();
			return false;
		}

		// invalidate marks this control and every descendant fully dirty, so each child repaints
		// completely into the reset target; the control's own rectangle is cleared at once because
		// OnPaint below draws it directly.
		invalidate();
		rcInvalid.setEmpty();
		gRender.reset();
		OnPaint(gRender);
		for (CtrlBase c = child; c != null; c = c.next)
			c.paint(gRender);

		return true;
	}

	public boolean paint(Graphics g) {
		// The reject test uses x and y in parent coordinates, because g has not been translated
		// yet.
		if (isValid() || g.quickReject(x, y, x+width,y+height, Canvas.EdgeType.AA)) {
			return false;
		}
		if (!isVisible()) { // not visible
			// 감춰진 윈도우는 validate시킨다(invalidate 방지)
			rcInvalid.setEmpty();
			return false;
		}

		// translate offset x and y values in Graphics
		g.save();
		g.translate(x, y);

		// validate clips to the dirty rectangle and clears it. When only descendants are dirty,
		// OnPaint is skipped but the loop below still reaches the children; restore then undoes
		// both the translation and the clip.
		if (validate(g))
			OnPaint(g);

		for (CtrlBase c = child; c != null; c = c.next)
			c.paint(g);

		g.restore();
		return true;
	}

	public CtrlBase setBounds(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Sets the pan origin and target to the new spot, so a later setPan is measured from here.
		xTobe = xOrg = x;
		yTobe = yOrg = y;
		invalidate();
		return this;
	}

	public CtrlBase getPlate() { // 자신을 포함한 부모창 또는 Plate예약자들에 대해서 Plate면 배경객체를 리턴하고, 그렇지 않으면 null
		// Finds the nearest control, this one included, that owns an offscreen image.
		for (CtrlBase p = this; p != null; p = p.parent)
			if (p.imgRender != null) return p;
		return null;
	}

//============================ ANIMATOR ============================
	public void resetPan() {
		xTobe = x = xOrg;
		yTobe = y = yOrg;
	}

	public void setPan(float x, float y) {
		// The offset is measured from the origin, not from the current position: setPan(10,0)
		// twice targets xOrg+10 both times.
		xTobe = xOrg + x;
		yTobe = yOrg + y;
	}

	/**
	 * Returns true while the control is still moving, so a caller can call this once a frame until
	 * it returns false. Without accel the control jumps straight to the target.
	 */
	public boolean doPan(boolean accel) {
		if (x==xTobe && y == yTobe) return false;
		if (accel) {
			x = MathExt.approach(x, xTobe, 3f/10f, 5f/GameView.rX);
			y = MathExt.approach(y, yTobe, 3f/10f, 5f/GameView.rY);
		}
		else { x = xTobe;	y = yTobe; }
		return true;
	}

	public void recalcLayout() {
		for (CtrlBase c = child; c != null; c = c.next) c.recalcLayout();
	}

//============================ Membership ============================

	// 자식객체 등록
	public CtrlBase addChild(CtrlBase child) {
		return addChild(child, false);
	}

	public CtrlBase addChild(CtrlBase child, boolean bAddtoHead) {
		// hasChild searches the whole subtree, so a control already anywhere below this one is
		// refused and null is returned.
		if (child == null || hasChild(child)) return null;

		child.invalidate();
		child.parent = this;
		child.next = child.prev = null;
		if (this.child == null) { this.child = child; return child; }

		// The tail is painted last, so appending places the control on top; adding at the head
		// places it beneath its siblings.
		if (!bAddtoHead) {
			CtrlBase c = this.child;
			while (c.next != null) c = c.next;
			c.next = child;
			child.prev = c;
		}
		else {
			CtrlBase c = this.child;
			child.next = c;
			c.prev = child;
			this.child = child;
		}
		return child;
	}

	public CtrlBase insertBefore(CtrlBase root) {
		// Links this control just ahead of root among root's siblings; if root was the first
		// child, this becomes the parent's first child.
		parent = root.parent;
		if (root.prev!=null) {
			root.prev.next = this;
			prev = root.prev;
		} else if (parent!=null)
			parent.child = this;
		root.prev = this;
		next = root;

		return this;
	}

	public int countChild() {
		int cnt = 0;
		for (CtrlBase c = child; c != null; c = c.next, cnt++);
		return cnt;
	}

	public boolean hasChild() {
		return (child != null);
	}

	public boolean hasChild(CtrlBase ctrl) {
		if (ctrl == null) return false;

		CtrlBase c = child;

		while (c != null) {
			if (c == ctrl || c.hasChild(ctrl) == true) return true;
			c = c.next;
		}

		return false;
	}

	/**
	 * Unlinks the matching direct child and appends it again through addChild, moving it to the
	 * tail, where it paints last and is offered input first.
	 */
	public void move2Front(CtrlBase ctrl) {
		if (ctrl == null) return;

		CtrlBase c = child;

		while (c != null) {
			if (c == ctrl) {
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;

				addChild(c);

				return;
			}

			c = c.next;
		}
	}

	// Destroy되며 Detach된다.
	public void removeChild(int id) {
		CtrlBase c = child;

		while (c != null) {
			if (c.id == id) {
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;

				c.finalize();
				// The pointers are cleared after finalize so the removed control no longer refers
				// to the tree.
				c.parent = c.next = c.prev = null;
				return;
			}

			c = c.next;
		}
	}
	public void removeChild(CtrlBase ctrl) {
		if (ctrl == null) return;

		CtrlBase c = child;

		while (c != null) {
			if (c == ctrl) {
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;

				c.finalize();

				return;
			}

			c = c.next;
		}
	}

	public void removeChildren() {
		CtrlBase c = child;

		while (c != null) {
			c.finalize();
			c.parent = c.prev = null;
			c = c.next;
		}
		invalidate();

		child = null;
	}

	// id를 갖는 객체들을 제거한다
	public void removeChildren(int ids, int idf) {
		// Removes every direct child whose id lies in ids to ids+idf-1; idf is a count, so ids=100
		// and idf=3 removes ids 100, 101 and 102.
		CtrlBase c = child;

		while (c != null) {
			if (c.id >= ids && c.id < (ids+idf)) {
				if (child == c) child = c.next;
				if (c.prev != null) c.prev.next = c.next;
				if (c.next != null) c.next.prev = c.prev;

				c.finalize();
				c.parent = c.prev = null;

				// The next sibling is kept before next is cleared, so the walk can go on.
				CtrlBase cc = c.next;
				c.next = null;
				c = cc;
			} else
				c = c.next;
		}
	}

	public CtrlBase getChildByIndex(int nIdx) {
		CtrlBase c = child;
		while (c != null) {
			if (nIdx == 0) return c;
			c = c.next;
			nIdx--;
		}
		return null;
	}

	public CtrlBase getRoot() {
		// Climbs parent links until a control with no parent is found; a control with no parent is
		// its own root.
		CtrlBase root = this, parent = root.parent, temp;
		while (parent != null) {
			temp = parent.parent;
			root = parent;
			parent = temp;
		}

		return root;
	}

	public CtrlBase getParent() {
		return parent;
	}

	public CtrlBase getChildByID(int id) {
		CtrlBase c = child;
		while (c != null) {
			if (c.id == id) return c;
			c = c.next;
		}
		return null;
	}

	// 하위의 모든 자식객체를 검색하여 해당 ID를 갖는 객체를 리턴한다.
	public CtrlBase seekChildByID(int id) {
		// Depth-first search that checks this control before its subtree, unlike getChildByID,
		// which only looks at direct children.
		if (this.id == id) return this;
		for (CtrlBase c = child; c != null; c = c.next) {
			CtrlBase cb = c.seekChildByID(id);
			if (cb!=null) return cb;
		}
		return null;
	}

	public CtrlBase getNext() {
		return next;
	}

	public CtrlBase getPrev() {
		return prev;
	}

//============================ VISIBILITY ============================
	public CtrlBase setProperty(boolean bVisible, boolean bTransparent) {
		this.bVisible = bVisible;
		this.bTransparent = bTransparent;
		return this;
	}

	public boolean isVisible() {
		return bVisible;
	}

	public void setVisible(boolean flag) {
		this.bVisible = flag;
		// Visibility and enabling below are pushed down to every descendant.
		for (CtrlBase c = child; c != null; c = c.next) c.setVisible(flag);
	}

	public boolean isEnabled() {
		return !bDisabled;
	}

	public CtrlBase setEnable(boolean flag) {
		bDisabled = !flag;
		for (CtrlBase c = child; c != null; c = c.next) c.setEnable(flag);
		return this;
	}

//============================ REFRESH for drawing ============================
	public void invalidate() {
		// Marks the whole control dirty, and recursively its entire subtree.
		rcInvalid.set(0,0, width, height);
		for (CtrlBase c = child; c != null; c = c.next) {
			c.invalidate();
		}
	}

	// 자식객체들로 전달된다.
	public boolean invalidateRect(RectF rc) {
		// intersect clips rc in place to this control's bounds; a rectangle that misses the
		// control is ignored and false is returned.
		if (rc.isEmpty() || !rc.intersect(0,0,width,height)) return false;
		rcInvalid.union(rc);
		for (CtrlBase c = child; c != null; c = c.next) {
			// The merged rectangle is moved into each child's coordinates. A parent dirty at
			// (0,0,100,50) with a child at (30,10) passes (-30,-10,70,40), which the child then
			// clips to its own bounds.
			crc.set(rcInvalid);
			crc.offset(-c.x, -c.y);
			c.invalidateRect(crc);
		}
		return true;
	}

	public RectF getInvalidScreenRect() {
		// When nothing is dirty, the control's own rectangle is returned as it is rather than a
		// copy.
		if (isValid()) return rcInvalid;
		RectF rc = new RectF(rcInvalid);
		rc.offset(x, y);
		offset2Screen(rc);
		return rc;
	}

	RectF subsetRC = new RectF();
	RectF crc = new RectF();
	/**
	 * True when nothing in this subtree needs repainting; an invisible control always counts as
	 * valid. Every child is checked, with no early exit, so each child's scheduled invalidate is
	 * still seen.
	 */
	protected boolean isValid() {
		CtrlBase c = child;

		if (!bVisible) return true;
		if (!rcInvalid.isEmpty()) return false;
		if (tmNextInvalidate!=0 && System.currentTimeMillis()>=tmNextInvalidate) {
			tmNextInvalidate = 0;
			invalidate();
			return false;
		}
		if (c == null) return rcInvalid.isEmpty();

		boolean bAllValid = true, bPenetrated = false;
		while (c != null) {
			if (!c.isValid()) {
				// A dirty see-through child exposes what lies behind it, so its rectangle is moved
				// into this control's coordinates and merged into this control's dirty area.
				if (c.bTransparent && !c.rcInvalid.isEmpty()) {
					ivsRC.set(c.rcInvalid);
					ivsRC.offset(c.x, c.y);
					rcInvalid.union(ivsRC);
					bPenetrated = true;
				}

				bAllValid = false;
			}

			c = c.next;
		}

		// Penetrate
		if (bPenetrated) {
			// The merged area is then pushed down to every child, so siblings overlapping the
			// see-through region redraw as well.
			invalidateRect(rcInvalid);
		}

		return bAllValid;
	}

	private RectF ivsRC = new RectF();
	private boolean validate(Graphics g) {
		// When this control is not dirty itself, the clip only limits drawing to its bounds and
		// false tells paint to skip OnPaint.
		if (!rcInvalid.isEmpty()) {
			g.clipRect(rcInvalid);
			rcInvalid.setEmpty();
			return true;
		}

		g.clipRect(0, 0, width, height);
		return false;
	}

	public void scheduleNextInvalidate(long ms) {
		long curTime = System.currentTimeMillis();
		// A pending future schedule is kept: with one due in 500 ms, a call with 100 changes
		// nothing. Once the pending time has passed, a new one replaces it.
		if (tmNextInvalidate<=curTime) tmNextInvalidate = curTime + ms;
	}

	/**
	 * Like isValid, but it returns at the first dirty node and does not carry see-through
	 * children's areas up to the parent.
	 */
	public boolean isValidated() {
		// 하위요소가 하나도 없으면(단말요소), rcInvalid가 널이면 true, 아니면 false
		CtrlBase c = child;

		if (!bVisible) return true;
		// invalidate 예약된 객체라면 rcInvalid 비어있어도 false(validate제거)를 리턴
		if (tmNextInvalidate!=0 && System.currentTimeMillis()>=tmNextInvalidate) {
			tmNextInvalidate = 0;
			invalidate();
			return false;
		}

		if (!rcInvalid.isEmpty()) return false;

		while (c != null) {
			if (!c.isValidated()) return false;
			c = c.next;
		}

		return true;
	}

	public float getActualHeight() { return height; }

//============================ Alignments ============================
	public CtrlBase align(float xx, float yy, int nAlign) {
		// getActualHeight may be overridden, so the stored height is refreshed first; a zero or
		// negative size throws before anything is moved.
		height = getActualHeight();
		if (width <= 0 || height <= 0) throw new RuntimeException("Align may be corrupted. Width or actual height is zero.");
		x = xx;
		y = yy;
		// Flags are applied against the current size. For example, width 100 and height 40 at
		// (50,20) with nAlign HCENTER | VCENTER gives x=0, y=0.
		if ((nAlign & Graphics.RIGHT) == Graphics.RIGHT) x -= width;
		if ((nAlign & Graphics.HCENTER) == Graphics.HCENTER) x -= width / 2f;
		if ((nAlign & Graphics.VCENTER) == Graphics.VCENTER) y -= height / 2f;
		if ((nAlign & Graphics.BOTTOM) == Graphics.BOTTOM) y -= height;
		setBounds(x, y, width, height);
		return this;
	}

//============================ Coordinate Convertions ============================
	public void offset2Screen(RectF rc) {
		// Adds the ancestors' offsets but not this control's own; getInvalidScreenRect adds that
		// first.
		for (CtrlBase p = parent; p != null; p = p.parent)
			rc.offset(p.x, p.y);
	}
	public void offset2Window(RectF rc) {
		for (CtrlBase p = parent; p != null; p = p.parent)
			rc.offset(-p.x, -p.y);
	}
	// <<NOTE>> getScreenX() must be speed-optimized in need
	public float getScreenX(float xx) {
		for (CtrlBase p = parent; p != null; p = p.parent) xx += p.x;
		return xx;
	}

	public float getScreenY(float yy) {
		for (CtrlBase p = parent; p != null; p = p.parent) yy += p.y;
		return yy;
	}

	public float getWindowX(float xx) {
		for (CtrlBase p = parent; p != null; p = p.parent) xx -= p.x;
		return xx;
	}

	public float getWindowY(float yy) {
		for (CtrlBase p = parent; p != null; p = p.parent) yy -= p.y;
		return yy;
	}

//============================ Input Event Listener & Sender ============================
	private int _pressed_x = 0, _pressed_y = 0;
	private boolean	_bMovedPointer = false;
	
	/**
	 * px and py arrive in parent coordinates; for pointer events they are moved into this
	 * control's coordinates before being passed on. A disabled control and its subtree get
	 * nothing.
	 */
	public boolean onInput(int key_param, int px, int py) {
		if (bDisabled) return false;
		// any pointer input (down, drag, up, long-press)
		if ((defkey.POINTER_PARAM(key_param) & defkey.POINTER_EVENT)!=0) {
			px -= x; py -= y;
		}
		CtrlBase c = child, c_ = null;
		while (c != null) { c_ = c; c = c.next; }
		// Children are tried from the tail back to the head. The tail is painted last, so the
		// topmost control gets the event first. A pointer event goes only to the children under
		// it; a key event goes to every child.
		while (c_ != null) {
			// Each child is tested with the point in that child's coordinates, while the call
			// itself gets the point in this control's coordinates, since the child subtracts its
			// own x and y.
			if ((defkey.POINTER_PARAM(key_param) & defkey.POINTER_EVENT)==0 || c_.inRect(px - c_.x, py - c_.y)) {
				if (c_.onInput(key_param, px, py))
					return true;
			}
			c_ = c_.prev;
		}
		// The event reaches this control's own handlers only when no child consumed it.
		switch (defkey.POINTER_PARAM(key_param)) {
			default:
				return false;
						
			// keyboard input
			case 0:
				return keyPressed(key_param);

			// pointer input
			case defkey.POINTER_PRESSED:
				_pressed_x = px;
				_pressed_y = py;
				_bMovedPointer = false;
				return pointerPressed(px, py);
				
			case defkey.POINTER_RELEASED:
				return pointerReleased(px, py);
				
			case defkey.POINTER_DRAGGED:
				// Save whether moved that point or not.
				if (!_bMovedPointer) {
					// Distance is scaled by GameView.rX and GameView.rY before it is compared with
					// the finger size. Once passed, the flag stays set until the next press.
					float distance = Math.max(Math.abs(_pressed_x-px)*GameView.rX, Math.abs(_pressed_y-py)*GameView.rY);
					_bMovedPointer = ( distance > defkey.FINGER_POINT_SIZE );
				}
				return pointerDragged(px, py);
				
			case defkey.POINTER_LONGCLICK:
				return pointerLongPressed(px, py);
		}
	}

	public boolean onInput(int key_param) {
		int px = -1, py = -1;
		// Pointer positions are taken from key_param and moved into the parent's coordinates; key
		// events get -1 for both.
		if ((defkey.POINTER_PARAM(key_param) & defkey.POINTER_EVENT)!=0) {
			px = (int)getWindowX(defkey.POINTER_X(key_param));
			py = (int)getWindowY(defkey.POINTER_Y(key_param));
		}
		return onInput(key_param, px,py);
	}

	protected boolean pointerPressed(int px, int py) { return false; }
	protected boolean pointerReleased(int px, int py) { return false; }
	protected boolean pointerDragged(int px, int py) { return false; }
	protected boolean pointerLongPressed(int px, int py) { return false; }
	protected boolean keyPressed(int keyCode) { return false; }
	/**
	 * Expects the point in this control's own coordinates.
	 */
	public boolean inRect(float px, float py) { return (px >= 0 && px < width && py >= 0 && py < height); }
	public boolean isActualDragging() { return _bMovedPointer; }
}
