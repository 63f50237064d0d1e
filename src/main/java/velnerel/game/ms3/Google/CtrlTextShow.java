/*
 * Scrolls the lines of a text file upward over an optional background. One new line is loaded at
 * each line boundary into a ring of StringLine siblings. setBounds sizes the ring and prepares the
 * text, addScrollPan then creates the siblings in the parent, and setSpeed starts the movement.
 * OnPaint advances the position by the time elapsed since setSpeed. Image markers inside a line
 * are stripped and matched against two tables to choose images for the CtrlImageShow given through
 * setImageHandler. Pressing inside the control pauses scrolling until release.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlTextShow extends CtrlBase {
	/**
	 * Base ID of the ring controls; slot i gets this value plus i.
	 */
	static final int CTRLTEXTSHOW_ID_LINES = 0x30000;
	class StringLine extends CtrlBase {
		public StringLine(int color, String s) {
			strTitle = s; rgbBase = color;
		}

		@Override
		public void OnPaint(Graphics g) {
			g.clearA();
			g.setFontSize(defkey.FONT_SIZE);
			g.fnt_paint.setFakeBoldText(true);
			g.setFontColor(rgbBase, -1);
			CtrlRichTextBox.drawColorString(g,
					strTitle,
					width*0.1f, height/2, 6);
		}
	}

	/**
	 * Matched by substring against image markers. Entry i selects images in MSR_WAR starting at
	 * 3*i.
	 */
	final String strTactics[] = { 
			"\ub099\ub8b0", 
			"\ub9e4\ubcf5", 
			"\uc218\uacc4", 
			"\uc57c\uc2b5", 
			"\uc720\uc778", 
			"\uc77c\uae30", 
			"\uc804\uc7c1", 
			"\uc9c1\uad81", 
			"\ucc9c\ubcc0", 
			"\ud5c8\ubcd1", 
			"\ud63c\ub780",
			"\ud654\uacc4" };
	/**
	 * Matched the same way as strTactics, with two MSR_Event images per entry.
	 */
	final String strEvent[] = {
			"\ud604\ub839",
			"\ud0dc\uc218",
			"\ubaa9",
			"\uc655",
			"\uc2b9\uc0c1",
			"\ud669\uc81c",
			"\uc804\uba74\uc804",
			"\uacf5\uc131\uc804",
			"\uc804\uc7a5\uc804"
	};
	boolean bPaused = false;
	@Override
	public void OnPaint(Graphics g) {
		long t = System.currentTimeMillis();
		g.clear(0);
		if(imgBackground!=null) {
			imgBackground.ensureSize(width, height);
			g.drawImage(imgBackground, width/2, height/2, 3);
		}
		if(bPaused) {
			// While paused, the start time and position are re-anchored so that resuming continues
			// from here without catching up.
			tmStart = t;
			fOrgPos = fScrollPos;
			invalidate();
			return;
		}
		if(fVelocity!= 0) {
			float update = 1f/g.rY;
			invalidate();
			long delta = t - tmStart;
			// Distance still owed: the position implied by elapsed time (fVelocity lines per
			// second times LINE_HEIGHT) minus the current position. Example: velocity 1,
			// LINE_HEIGHT 32 and 500 ms from 0 give 16.
			float value = fOrgPos + delta*fVelocity*LINE_HEIGHT/1000 - fScrollPos;
			// scroll one device pixel at a time, loading a new line at each line boundary
			for(float line = 0; line < value; line+=update)
			{
				scrollLines(-update);
				fScrollPos += update;
				if(nLastLine != (int)(fScrollPos/LINE_HEIGHT))
				{
					// The new line's bottom offset subtracts the part of the current line already
					// scrolled. Once no line can be loaded, velocity drops to 0 and scrolling
					// stops.
					if(!addNextLine(g, height - fScrollPos%LINE_HEIGHT))
						fVelocity = 0;
					nLastLine = (int)(fScrollPos/LINE_HEIGHT);
				}				
			}
		}
	}
	@Override
	public void finalize() {
		if(getParent()!=null) {
			for(int i=0; i<nMAX_LINE; i++) {
				CtrlBase b = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES + i);
				if(b!=null) b.close();
			}
		}
		super.finalize();
	}

	void scrollLines(float scroll) {
		CtrlCanvas2GL par = (CtrlCanvas2GL) getParent();
		if(par==null) return;
		CtrlBase p = par.getChildByID(CTRLTEXTSHOW_ID_LINES);
		// Walks the siblings starting at the first ring control; the id check skips any other
		// control.
		while(p!=null) {
			if((p.id >= CTRLTEXTSHOW_ID_LINES) && (p.id < CTRLTEXTSHOW_ID_LINES + nMAX_LINE))  {
				// Adds scroll to each ring control's current pan (yTobe - yOrg).
				p.setPan(0, p.yTobe - p.yOrg + scroll);
				p.doPan(false);
			}
			p = p.getNext();
		}
	}
	float			fOrgPos, fScrollPos;
	MSTextFile		txt;
	int				LINE_HEIGHT = 32;
	CtrlImageShow	cis = null;
	public void setImageHandler(CtrlImageShow ctrl) {
		cis = ctrl;
	}
	public CtrlTextShow(MSTextFile txt) {
		this.txt = txt;
	}
	@Override
	public CtrlBase setBounds(float x, float y, float w, float h) {
		// LINE_HEIGHT and nMAX_LINE must be set here before addScrollPan, which creates nMAX_LINE
		// controls, one more than intMost(h/LINE_HEIGHT).
		LINE_HEIGHT = (int) (defkey.FONT_SIZE * 1.5f);
		nMAX_LINE = MathExt.intMost(h/LINE_HEIGHT) + 1;
		txt.readScene(20);
		// Wraps the text at 80% of the width, matching the 10% left indent used when drawing.
		txt.doAutoLineFeed(GameView.mGameCanvas.fnt_paint, (int)(w*0.8f), GameView.FNT_HEIGHT, 0, true, true);
		return super.setBounds(x, y, w, h);
	}
	void addScrollPan() {
		// Every ring control starts just below this control, ready to be panned into view.
		for(int i=0; i<nMAX_LINE; i++)
			getParent().addChild(new StringLine(0, ""))
				.setBounds(0, y + height, width, LINE_HEIGHT)
				.setID(CTRLTEXTSHOW_ID_LINES + i)
				.setStyle(CTRL_SEETHROUGH);
	}

	int		nScrollMore = 5, nLastLine = 0, nMAX_LINE = 0;
	float   fVelocity = 0;
	long	tmStart = 0;
	boolean addNextLine(Graphics g, float fBottom) {
		// Reuses the ring slot for this line index, overwriting the line that has scrolled off.
		CtrlBase p = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES + nLastLine%nMAX_LINE);
		// With no slot or no text left, nScrollMore counts down: four such calls return true and
		// the fifth returns false.
		if(p==null) return (--nScrollMore > 0);
		p.resetPan();
		p.setText("");
		String s = txt.readNextLine();
		if(s==null) return (--nScrollMore > 0);
		// An empty line leaves the slot blank.
		if( s.length()==0 ) return true;
		
		// strip "&e<image id>&" markers and show the referenced images
		final String strIcon = "&e";
		while(true) {
			int nPos = s.indexOf(strIcon);
			if( nPos==-1 ) break;
			// A marker is "&e", an image id, then "&". Everything up to and including each marker
			// is dropped, so only the text after the last marker is displayed.
			int nIdEnd = s.indexOf('&', nPos+=strIcon.length());
			if(nIdEnd==-1) {
				GameView.showBriefMsg("text corrupted");
				break;
			}
			final String strImageID = s.substring(nPos, nIdEnd);
			OnNextImage(strImageID);
			
			s = s.substring(nIdEnd+1);
		}

		p.rgbBase = nLastFG;
		p.setText(s);
		g.setFontColor(nLastFG, -1);
		// Draws the line at the bottom edge. The font color it leaves in g is read back into
		// nLastFG, so color changes carry over to the next line.
		CtrlRichTextBox.drawColorString(g, s, width*0.1f, height, 20);
		nLastFG = g.getFontFgColor();
		return true;
	}
	public void OnNextImage(String strImageID) {
		if( cis!=null ) {
			for(int i = 0; i < strTactics.length; i++) {
				if(strImageID.contains(strTactics[i])) {
					final int LEN = 3;
					// Entry i uses MSR_WAR image 3i first, then 3i+1 as the second image when the
					// id contains the fixed marker string, and 3i+2 otherwise.
					int offset = LEN * i, nText = offset + 1;
					if(!strImageID.contains("성공")) nText++;
					cis.setNextImage(png.prepareImages(PNGList.MSR_WAR, offset),
							png.prepareImages(PNGList.MSR_WAR, nText));
					cis.imgCover = png.prepareImages(PNGList.MSR_Deco, 6);
					return;
				}
			}
			// Unlike the tactics loop, this loop does not return, so a later matching entry
			// overrides an earlier one. Only the first six entries set the cover.
			for(int i = 0; i < strEvent.length; i++) {
				if(strImageID.contains(strEvent[i])) {
					final int LEN = 2;
					cis.setNextImage(png.prepareImages(PNGList.MSR_Event, LEN * i),
							png.prepareImages(PNGList.MSR_Event, LEN * i + 1));
					if(i<6)
						cis.imgCover = png.prepareImages(PNGList.MSR_Deco, 7);
				}
			}
		}
	}
	int nLastFG = 0xFFFFFF;
	public void setSpeed(boolean bDouble) {
		// Velocity in lines per second equals GameView.rY, or four times that when doubled.
		// Re-anchoring the position and time means the speed change causes no jump.
		fVelocity = GameView.rY; 
		if(bDouble) fVelocity *= 4;
		fOrgPos = fScrollPos;
		tmStart = System.currentTimeMillis();
	}
	public void OnDone() {}
	@Override
	protected boolean pointerPressed(int x, int y) {
		if(inRect(x, y)) bPaused = true;
		return super.pointerPressed(x, y);
	}
	@Override
	protected boolean pointerReleased(int x, int y) {
		// Any release resumes scrolling, even one outside the control.
		bPaused = false;
		return super.pointerReleased(x, y);
	}
	
}
