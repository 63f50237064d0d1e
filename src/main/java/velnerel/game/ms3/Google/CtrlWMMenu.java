/*
 * A grid menu built from a tree loaded from a scene text file. Each node gives a grid's column and
 * row count, and its children become buttons. A click calls doAction(MENU_CHANGE), which only sets
 * nAction and nParam; OnPaint then runs one state handler per frame and invalidates until the
 * state returns to MENU_IDLE. A change folds the current buttons into the full menu rectangle
 * (MENU_FO), loads the target node with loadInfo, and unfolds the new buttons (MENU_FI), fading
 * alpha in step with the buttons. A MenuHandler can veto an opening, filter items and react after
 * a node opens.
 */
package velnerel.game.ms3.Google;

import android.os.SystemClock;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

public class CtrlWMMenu extends CtrlBase {

	static final int MENU_IDLE	=0;		// 메뉴 idle
	static final int MENU_FI		=1;		// 메뉴 펼치기
	static final int MENU_FO		=2;		// 메뉴 접기
	static final int MENU_CHANGE	=3;		// 메뉴 변경 ("펼치기-접기" 애니메이션 수행)
	static final int MENU_RETURN	=4;		// 이전 메뉴로.
	static final int MENU_SET		=5;
	static final int MENU_SET_IDLE	=6;		// 현재 메뉴에 아무 변화도 없을 때


	static final int MENU_MARGIN	=5;		// 버튼간 사이여백


	int KEY_SCENE		=-1;		// 현재 열려 있는 메뉴 ID
	int MOTION_TIME		= 350;		// 메뉴 펼치기/접기 효과 시간. 0이면 진행 안 함.

	protected	MenuHandler	Handler = null;
	/**
	 * Every button shares this handler; speech is only triggered when the open/close animation is
	 * enabled.
	 */
	CtrlButton.ClickHandler defaultClickHandler = new CtrlButton.ClickHandler() {
		@Override
		public boolean onClick(CtrlBase base) {
			doAction(MENU_CHANGE, base.id);
			if (MOTION_TIME > 0) {
				GameView.stopSpeech();
				GameView.doSpeech(base.strTitle, true);
			}
			return true;
		}
	};


	/**
	 * nAction is the current state, nStep counts frames since the last doAction, and nParam is the
	 * target node id.
	 */
	int nAction;
	int nStep;
	int nParam;

	long tOld;

	/**
	 * Builds the whole tree from scene 1000 downward and starts at its root. Tree is already set
	 * here because field initializers run before the constructor body.
	 */
	CtrlWMMenu (MenuHandler handler, int nPngID, int nImgID) {
		Handler = handler;
		png     = mGameView.png;
		
		MSTextFile file = new MSTextFile();
		file.read(1 ,nPngID);
		loadTree(1000,Tree,file,nImgID);
		posTree = Tree;

	}


	private MenuItem Tree = new MenuItem();  // 메뉴 트리의 루트.

	/**
	 * 현재 메뉴의 위치를 지정.
	 */
	private MenuItem posTree = null;


	/**
	 * The node's scene gives the grid columns and rows in args 0 and 1. Each following entry adds
	 * a child with id in arg 0, image index in arg 1, colour index in arg 2, and the next line as
	 * its title. Each child is then loaded recursively by its id; a node without a scene keeps
	 * only its id.
	 */
	void loadTree(int nNode, MenuItem node, MSTextFile file, int pngGroup) {
		node.id = nNode;

		if (!file.readScene(nNode)) {
			return;
		}


		node.width = file.getIntArg(0);
		node.height= file.getIntArg(1);
		
		while (file.readNextScene()) {
			MenuItem mi = new MenuItem();
			node.addChild(mi);

			mi.imgBackground = png.prepareNonDisposableImage(pngGroup,file.getIntArg(1));
			mi.rgbBase=CtrlRichTextBox.registerdColor[file.getIntArg(2)];
			mi.setText(file.readNextLine());
			mi.id = file.getIntArg(0);
		}

		int i = -1;
		while (true) {
			MenuItem mi = (MenuItem) node.getChildByIndex(++i);
			if (mi == null) return;
			loadTree(mi.id, mi, file, pngGroup);
		}

	}


	public boolean isRoot () {
		return posTree.getParent() == null;
	}
	static class MenuItem extends CtrlBase {
		@Override
		public void OnPaint(Graphics g) {
		}
	}

	/////////////////////////// 렌더링
	public void OnPaint (Graphics g) {

		g.clearA(0);
		g.drawGradientHLine(0, 0, (int)width, 4, 0x00000000, 0xFF000000);

		switch (nAction) {
		case MENU_IDLE:
			menuidle(g);
			break;
		case MENU_CHANGE:
			menuchange(g);
			break;
		case MENU_FI:
			menuFI(g);
			break;
		case MENU_FO:
			menuFO(g);
			break;
		case MENU_SET:
			loadInfo(nParam);
			doAction(MENU_IDLE, 0);
			break;
		// Falls through into default, which does nothing.
		case MENU_SET_IDLE:
			doAction(MENU_IDLE, 0);
		default:
			break;
		}

		// Keeps frames coming until the state machine settles in idle.
		if (nAction != MENU_IDLE) invalidate();

	}

	void menuidle (Graphics g) {
		++nStep;
	}

	/**
	 * 메뉴 펼치기/접기 시 진행되는 효과.
	 * @param g
	 * @param bFI
	 * @return 효과가 아직 진행 중이면 true.
	 */
	boolean step (Graphics g, boolean bFI) {

		// The first frame of an animation stamps tOld, so elapsed time counts from the first
		// painted frame.
		long t = SystemClock.uptimeMillis();
		if (nStep == 0) {
			tOld = t;
		}

		CtrlWMButton cbtn = (CtrlWMButton) child;

		float cnt = 0;
		float ratio = 0;
		while (cbtn!= null) {
			++cnt;
			ratio = cbtn.step(t-tOld);
			cbtn = (CtrlWMButton)cbtn.getNext();
		}

		if (bFI) {
			// Example: with 4 buttons, a fold-in fades from alpha 63 up to 255, and a fold-out
			// fades from 255 down to 63. ratio comes from the last button, which shares
			// MOTION_TIME with the rest.
			float pervLight = 255f/cnt;
			g.setAlpha((int)(pervLight + (255-pervLight)*ratio));
		} else {
			float pervLight = 255f/cnt;
			g.setAlpha((int)(255 - (255-pervLight)*ratio));
		}

		++nStep;
		// The frame that reaches MOTION_TIME has ratio 1 and returns false, which ends the
		// animation.
		return ( t-tOld < MOTION_TIME) ;
	}

	/**
	 * 메뉴 펼치기
	 * @param g
	 */
	void menuFI (Graphics g) {
		if (!step(g, true)) {
			g.setAlpha(255);
			doAction(MENU_IDLE, 0);
		}
	}

	/**
	 * 메뉴 접기
	 * @param g
	 */
	void menuFO (Graphics g) {

		// On the first fold frame every button targets the full menu rectangle, starting from its
		// current bounds.
		if (nStep == 0) {
			CtrlWMButton cbtn = (CtrlWMButton) child;
			while (cbtn!= null) {
				cbtn.setRect(false, 0, 0, width, height);
				cbtn = (CtrlWMButton)cbtn.getNext();
			}
		}

		if (!step(g, false)) {
			// A positive target loads and starts unfolding in the same frame, so there is no empty
			// frame in between.
			if (nParam > 0) {
				loadInfo(nParam);
				doAction(MENU_FI, 0);
				menuFI(g);
			} else {
				doAction(MENU_IDLE, 0);
			}
		}

	}

	/**
	 * 메뉴 변경.
	 * 기존 메뉴를 접고, 새로운 메뉴를 펼친다.
	 * @param g
	 */
	void menuchange (Graphics g) {
		// A veto goes through MENU_SET_IDLE, which the next paint turns back into idle.
		if (Handler != null && !Handler.onPreOpen(this, nParam)) {
			doAction(MENU_SET_IDLE, 0);
			return;
		}

		// Choosing the node that is already open only returns to idle.
		if (KEY_SCENE > 0 && KEY_SCENE == nParam) {
			doAction(MENU_IDLE, 0);
		} else {
			if (MOTION_TIME == 0) {
				loadInfo(nParam);
				doAction(MENU_IDLE, 0);
			} else {
				doAction(MENU_FO, nParam);
			}
		}
	}

	void doAction (int nAction, int nParam) {
		// Resetting nStep makes step and menuFO treat the next frame as the first one.
		nStep = 0;
		this.nAction=nAction;
		this.nParam = nParam;

		switch (nAction) {
		case MENU_IDLE:
			setEnable(true);
			break;
		case MENU_CHANGE:
			break;
		case MENU_RETURN:
			if(posTree.getParent() == null) {
				doAction(MENU_IDLE, 0);
				return;
			} else {
				mGameView.playEffect(R.raw.fx_click);
				// Reuses the fold animation with the parent's id as its target, so menuFO reopens
				// the parent once the fold is done.
				this.nAction = MENU_FO;
				this.nParam = posTree.getParent() != null ? posTree.getParent().id : (1000);
			}
			break;

		}
		invalidate();
	}

	/**
	 * 해당 메뉴 노드의 버튼들을 로드한다.
	 * @param nStage
	 */
	void loadInfo (int nStage) {

		posTree = (MenuItem) Tree.seekChildByID(nStage);
		KEY_SCENE = nStage;

		removeChildren();

		if (Handler != null)
			Handler.isThisAvail(this, posTree);

		int nIdxX = 0;
		int nIdxY = 0;
		int nCountX = (int)posTree.width;
		int nCountY = (int)posTree.height;

		for (int i = 0 ; ; ++i) {
			
			MenuItem mi = (MenuItem) posTree.getChildByIndex(i);
			if (mi == null) break;
			if (Handler != null && !Handler.isThisAvail(this, mi)) continue;

			float fcw = width - MENU_MARGIN;  
			float fch = height - MENU_MARGIN;  
			
			CtrlWMButton btn = new CtrlWMButton (mi.imgBackground,mi.strTitle);
			addChild(btn);
			btn.setID(mi.id);
			btn.rgbBase = mi.rgbBase;

			btn.setButtonStyle(fSubStyle);
			btn.MOTION_TIME = MOTION_TIME;
			btn.registerClickHandler(defaultClickHandler);
			
			// Example: a 400-wide menu with 2 columns gives fcw 395, a button width of 192.5, and
			// cell x positions 5 and 202.5.
			float fWidth = (fcw / nCountX) - MENU_MARGIN;
			float fHeight= (fch / nCountY) - MENU_MARGIN;
			btn.setBounds(0, 0,fWidth,fHeight);
			float fx = (fcw*(nIdxX)) / nCountX + MENU_MARGIN;
			float fy = (fch*(nIdxY)) / nCountY + MENU_MARGIN;
			btn.align(fx, fy, 20);
			// Each new button starts as the full menu rectangle and moves into its cell when
			// MENU_FI steps.
			btn.setRect(true, 0, 0, width, height);
	
			// Cells fill left to right, wrapping to a new row after nCountX available items.
			nIdxX = (nIdxX + 1);
			if (nIdxX == nCountX) {
				nIdxY = (nIdxY + 1);
				nIdxX = 0;
			}
		}

		if (Handler != null) {
			Handler.onPostOpen(this, nStage);
		}

	}

	public static interface MenuHandler {
		boolean onPreOpen (CtrlWMMenu menu, int node);
		void onPostOpen (CtrlWMMenu menu, int node);
		boolean isThisAvail (CtrlWMMenu menu, MenuItem mi);
	}

	///////////////////////// Event
	protected boolean pointerPressed (int x, int y) {
		// Below the root, a press the menu itself receives goes back one level.
		if (!isRoot()) {
			doAction(MENU_RETURN, 0);
			return true;
		}
		return false;
	}
	
	protected boolean pointerDragged (int x, int y) {
		return false;
	}
	protected boolean pointerReleased (int x, int y) {
		return true;
	}

}
