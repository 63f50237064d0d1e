/*
 * Draws a button with a title and, when active, a countdown of turns or of time measured against
 * the server clock. UpdateData picks the mode, and checkType re-evaluates it on every paint. The
 * mode drops to NONE once the count runs out, and falls from time to turn mode when both were
 * given. Image buttons show their text only while a dark overlay fades after a press; frame
 * buttons always show it.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlInfoButton extends CtrlWMButton{
	public boolean bOnEffect = false;				//On Information effect
	int nInfoType = -1;			//Info type
	final static int TURN = 0;
	final static int NONE = 1;
	final static int TIME = 2;
	int nEndTurn = 0;
	int nEdge = 12;
	long tmStart = 0, tmEnd = 0, tmAlpha = 0;
	String strInfo = "";

	CtrlInfoButton(String aStr) {
		super(null, aStr);
	}
	public void UpdateData(int mid, int mtype, int medge, int mturn, long mstart, long mend){

		// Time mode wins when both a turn and a time are given; with neither, the previous mode
		// stays.
		if(mturn > 0) nInfoType = TURN;
		if(mstart != 0 || mend != 0) nInfoType = TIME;
		id = mid;
		nSelect = mtype;
		nEndTurn = mturn;
		tmStart = mstart;
		tmEnd = mend;
		nEdge = medge;

		checkType();

		invalidate();
	}
	void checkType(){
		bOnEffect = false;

		switch(nInfoType){
			case TURN :
				if(NationInfo.nUsedTurn >= nEndTurn) nInfoType = NONE;
				else{
					strInfo = (nEndTurn - NationInfo.nUsedTurn) + " " + GameView.getString(R.string.BTN_Turn);
					bOnEffect = true;
				}
				break;
			case TIME :
				long tmNow = NationInfo.getServerTime() / 1000;
				if(tmStart > tmNow){
					// Before the window opens the difference is negative, so getTimeString returns
					// its countdown-to-start form.
					strInfo = getTimeString(tmNow - tmStart);
				}else if(tmEnd > tmNow){
					strInfo = getTimeString(tmEnd - tmNow);
					bOnEffect = true;
				}else{
					nInfoType = NONE;
				}

				// The recursion goes only one level deep because the TURN case never calls
				// checkType.
				if(nInfoType == NONE && nEndTurn > 0) {
					nInfoType = TURN;
					checkType();
				}
				break;
			default :
				break;
		}
		// An active button without an image gets a translucent red base.
		rgbBase = (nInfoType != NONE && nSelect == 0) ? 0x80FD0000 : 0;
	}

	public void OnPaint(Graphics g) {
		float yd = height / 2;

		if(imgRender != null) g.clearA(0);

		checkType();

		if(bPushed) tmAlpha = System.currentTimeMillis();
		// While the button is pressed dt stays at 4096; after release it drops by one each
		// millisecond. Below, opa is dt/4 capped at 255, so the overlay stays full for about 3
		// seconds and then fades out over about one.
		long dt = tmAlpha - System.currentTimeMillis() + 4096;

		if(bPushed && imgFrame != null) g.translate(2,2);
		// nSelect packs an image list and an index; 1705 gives list 17, image 5.
		if(nSelect > 0) png.drawGeneralImage(g, nSelect / 100, nSelect % 100, 1,1,width-2, height-2,20);
		else  drawFrame(g);

		if(nSelect == 0 || (dt > 0 && nSelect > 0)){
			g.setFontSize(20f);
			g.setFontColor(0xffffff, -7);

			if(nSelect > 0){		//Push effect
				int opa = (int)Math.min(255, (dt >> 2));

				g.setAlpha(opa / 2);
				g.setColor(0);
				g.fillRect(0,0,width, height);
				g.setAlpha(opa);
				if(opa > 0) this.invalidate();
			}

			if(nInfoType != NONE){
				// With info present, the title sits at a quarter of the height, the line at half,
				// and the info at three quarters.
				yd /= 2;
				g.setColor(0xffffff);
				g.drawLine(5, yd*2, width-5, yd*2);

				float xl = g.getStringPixelLength(strInfo);
				// Shrinks the font so the text fits 90% of the width; 200 pixels of text on a
				// 100-wide button give size 9.
				if(xl > width * 0.9f) g.setFontSize(width * 20f * 0.9f / xl);
				g.drawString(strInfo, width / 2, yd*3, Graphics.HCENTER | Graphics.VCENTER);

				g.setFontSize(20f);
				rgbBase = 0x80FD0000;
			}else{
				rgbBase = 0;
			}
			float xl = g.getStringPixelLength(strTitle);
			if(xl > width * 0.9f) g.setFontSize(width * 20f * 0.9f / xl);
			g.drawString(strTitle, width / 2, yd, Graphics.HCENTER | Graphics.VCENTER);
			g.setAlpha(255);
		}
		if(nSelect > 0){
			g.setColor(CtrlRichTextBox.registerdColor[nEdge]);
			g.line_paint.setStrokeWidth(2);
			g.drawRoundRect(1, 1, width-2, height-2);
		}

		if(bPushed && imgFrame != null) g.translate(-2,-2);
	}

	/**
	 * Negative values count toward a start and give days prefixed D-, whole hours, or minus
	 * minutes and seconds. Positive values give days to one decimal, whole hours from 10 hours up,
	 * and h:mm:ss otherwise, so 5000 gives 1:23:20.
	 */
	String getTimeString(long aSec){
		if(aSec < 0){
			aSec = -aSec;
			if(aSec >= 86400) return "D-" + MathExt.intMost((float)aSec / 86400) + GameView.getString(R.string.BTN_Day);
			else if(aSec >= 3600) return "-" + aSec / 3600 + GameView.getString(R.string.BTN_Hour);
			else{
				return String.format("-%02d:%02d", (aSec / 60) % 60, aSec % 60);
			}
		}else{
			if(aSec >= 86400) return String.format("%.1f" + GameView.getString(R.string.BTN_Day), (float)aSec / 86400);
			else if(aSec >= 36000) return String.format("%d" + GameView.getString(R.string.BTN_Hour), (int)(aSec / 3600));
			else{
				return String.format("%d:%02d:%02d", aSec / 3600,
						(aSec % 3600) / 60, aSec % 60);
			}
		}
	}
	public boolean pointerPressed(int x, int y){
		boolean bResult = super.pointerPressed(x, y);
		// Shows the help text as a brief message only when the press left the button pushed.
		if(bPushed && strHelp != null) GameView.showBriefMsg(strHelp);
		return bResult;
	}
}
