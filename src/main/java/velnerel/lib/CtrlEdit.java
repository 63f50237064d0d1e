/*
 * Text-entry control drawn on the game canvas that hands the actual typing to one shared Android
 * EditText (FakeEditText) hosted in a static MSWidgetLayout. A tap release calls beginEdit(x, y),
 * which picks the cursor from the tap, makes this control the static curEdit and places the widget
 * over it. Once the widget's view exists, beginEdit() configures the EditText and asks the IME to
 * show itself, and resultReceiver then decides whether the control counts as active. While it is
 * active, the EditText's draw and onTextChanged copy the text and cursor back into strTitle and
 * posCursor, which OnPaint renders through drawBoxedMsg. Done, Enter (when bNoEnter is set) or
 * Back ends the editing.
 */
package velnerel.lib;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CtrlEdit extends CtrlBase
{
	final static int KBD_SOFT = 0, KBD_HARD = 1, KBD_MY = 2;
	/**
	 * Horizontal padding in pixels, used for the EditText padding, the text start in OnPaint and
	 * the extra height given to the widget.
	 */
	final static int H_Margin = 12;
	
	/**
	 * Font height plus 3. OnPaint recomputes it on every paint, and drawBoxedMsg and getHotItem
	 * use it as the row height.
	 */
	public int nLineHeight;
    /**
     * resultReceiver sets this to KBD_SOFT or KBD_HARD, and onSwitchingKeyboard compares it
     * between editors.
     */
    public int nKeyboardType = KBD_SOFT;
	public String strHint = "";					// Just hint for user, Not effect edited string if val is not empty string.
	public int nMaxLength = -1;					// -1 means no limit 
	public int nFntSize = defkey.FONT_SIZE;
	public int nInputType = InputType.TYPE_CLASS_TEXT;
	public boolean bNoEnter = true;
	public boolean bShadow = true;
    public boolean bActivated = false;
    public boolean bSingleLine = false;
    /**
     * Character index of the cursor. It comes from the tap through getHotItem, and from the
     * EditText selection while editing.
     */
    public int posCursor = 0;
	/**
	 * Built once by the first createWidget and shared by every instance.
	 */
	protected static MSWidgetLayout keyboard;
	/**
	 * The control that the shared widget currently edits. Every FakeEditText callback acts on it.
	 */
	protected static CtrlEdit curEdit;
	protected boolean bPassword = false;

	/**
	 * Drops an insertion that starts with '\n' directly after a '\n' in dest by returning "".
	 * Returning null accepts the input as given. For example, with dest "ab\n" and dstart 3, a
	 * typed "\n" is discarded.
	 */
	InputFilter NoDoubleEnter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if(dstart > 0 && dest.length() > 0 && dest.charAt(dstart-1) == '\n' && end > 0 && source.charAt(start) == '\n')
				return "";
			return null;
		}
	};
	/**
	 * Counts characters below 0x80 as 1 and all others as 2, over dest before dend plus the
	 * inserted source, and rejects the whole insertion if the total exceeds nMaxLength. For
	 * example, with a limit of 5 and dest "abc", inserting one non-ASCII character gives 5 and is
	 * kept, while a second one gives 7 and is dropped.
	 */
	InputFilter LimitLengthEnter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int nCurLen = 0;
			
			for (int i = 0; i < dend; ++i) {
				if (dest.charAt(i) < 0x80)
					nCurLen += 1;
				else
					nCurLen += 2;
			}
			int nNewLen = 0;
			for (int i = start; i < end; ++i) {
				if (source.charAt(i) < 0x80)
					nNewLen += 1;
				else
					nNewLen += 2;
			}
			if (nCurLen+nNewLen > nMaxLength)
				return "";
			return null;
		}
	};
    
    public CtrlEdit(String title, int maxLen, int inputType, boolean bLimitedLine) {
    	super();
    	strTitle = title;
    	nMaxLength = maxLen;
    	nInputType = inputType;
    	bSingleLine = bLimitedLine;
        // The password flag comes from the input type's variation; the three-argument constructor keeps
        // the default and so never masks.
        bPassword = (nInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    	createWidget();
    }
    public CtrlEdit(String title, int maxLen, boolean bLimitedLine) {
    	super();
    	strTitle = title;
    	nMaxLength = maxLen;
    	bSingleLine = bLimitedLine;
    	createWidget();
    }

    /**
     * Each construction makes the new instance curEdit. The shared widget is sized 1x1 when a
     * hardware keyboard is reported and -2,-2 otherwise.
     */
    private void createWidget() {
    	strHint = "";
    	nLineHeight = GameView.mGameCanvas.FNT_HEIGHT + 3;
        curEdit = this;
        if(keyboard == null) {
        	if(GameView.mContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
	        	keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, -2, -2);
	        else
	        	keyboard = new MSWidgetLayout(FakeEditText.class, 0, 0, 1, 1);
	        // Fires once the widget's view exists. It puts the cursor at the end of the current
	        // text, overriding any tap position, and then configures editing.
	        keyboard.registerEventHandler(new MSWidgetLayout.EventHandler() {
				@Override
				public void OnCreated(View instance) {
					if(curEdit != null) {
						if(curEdit.strTitle != null) curEdit.posCursor = curEdit.strTitle.length();
						curEdit.beginEdit();
					}
				}
			});
        }
    }
    
    /**
     * Hides the keyboard if the control is collected while it is still the current editor.
     */
    public void finalize() {
    	if(curEdit == this) removeVirtualKeyboard();
		super.finalize();
    }
    
    /**
     * The IME is hidden through the EditText's window token only when the view exists, but the
     * widget is deactivated in every case.
     */
    public void removeVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager)GameView.mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
        if(imm != null) {
        	FakeEditText et = (FakeEditText)keyboard.instance;        	
        	if(et != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
   		keyboard.deactivate();
    }
    /**
     * Needs keyboard.instance to exist, so it is called from OnCreated or from
     * FakeEditText.setVisibility. bActivated stays false until resultReceiver reports back from
     * showSoftInput.
     */
    public void beginEdit() {
    	final FakeEditText et = (FakeEditText)keyboard.instance;
    	bActivated = false;
        // Size and line spacing are divided by the GameView scale factors so the EditText's text
        // lines up with what OnPaint draws.
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, defkey.FONT_SIZE/GameView.rX);
        et.setLineSpacing(3, (float) (GameView.FNT_HEIGHT/GameView.rY) / (float)((defkey.FONT_SIZE+3.0f)/GameView.rX));
        et.setPadding(H_Margin, (int)(8/GameView.rY), H_Margin, 3);
        et.setGravity(Gravity.NO_GRAVITY);
        et.setInputType(nInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // With a positive limit, LengthFilter caps the character count and NoDoubleEnter blocks
        // blank lines. Without a limit, no filters are set.
        if(nMaxLength > 0) et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(nMaxLength), NoDoubleEnter});
        else et.setFilters(new InputFilter[] {});
        et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);
        et.setSingleLine(bSingleLine);
        et.setText(strTitle);
        // setSelection throws when posCursor is past the end of the text, so the cursor falls back
        // to the start.
        try {
        	et.setSelection(posCursor);
        } catch(IndexOutOfBoundsException e) {
        	posCursor = 0;
        	et.setSelection(posCursor);
        }
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager)GameView.mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
        if(imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
        invalidate();
    }
    /**
     * Stores the trimmed result, or null when blank, and closes the widget. Returning false tells
     * onEditorAction to keep the text, while true would make it clear the text and the cursor.
     */
    public boolean onEditDone(String result) {
    	strTitle = result; 
    	keyboard.deactivate();
    	invalidate();
    	return false;
    }
    /**
     * Only a non-fullscreen IME marks the control active as KBD_SOFT. A fullscreen IME, or a
     * missing manager, leaves it inactive as KBD_HARD, so the canvas then neither syncs the text
     * nor shows a cursor.
     */
    ResultReceiver resultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
	        InputMethodManager imm = (InputMethodManager)GameView.mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
	        if(imm != null && !imm.isFullscreenMode()) { 
	            nKeyboardType = KBD_SOFT;
	            bActivated = true;
	            invalidate();
	        } else {
	        	bActivated = false; 
	        	nKeyboardType = KBD_HARD;
	        }
	        super.onReceiveResult(resultCode, resultData);
		}
    };
    @Override
    public String toString() { return strTitle; }
    public void setFontSize(int fontSize) { nFntSize = fontSize; }
    /**
     * Measures with the paint cached by the last OnPaint and returns 0 before the first paint. In
     * that case getHotItem finds no character under the tap and puts the cursor at the end.
     */
    public float getCharPixelLength(char c) {
    	_szChar[0] = c;
    	if(fp != null)
    		return fp.measureText(_szChar, 0, 1);
    	else
    		return 0;
    }
    /**
     * _rcView records the text area drawn by drawBoxedMsg, shifted by the single-line scroll, so
     * getHotItem can map taps back to characters.
     */
    RectF _rc = new RectF(), _rcView = new RectF();

    public void OnPaint(Graphics g) {
    	// The caller's font size and colours are saved here and restored at the end of OnPaint.
    	float fs = g.getFontSize();
    	int  fg = g.getFontFgColor(), bg = g.getFontBgColor();
        g.setFontSize(nFntSize);
		nLineHeight = g.FNT_HEIGHT + 3;
		fp = g.fnt_paint;

    	int nCurLen = strTitle == null ? 0 : strTitle.length();
       	// The pixels left over after whole rows are split top and bottom. For example, with height
       	// 50 and nLineHeight 23 there are 2 rows, 4 spare pixels, and ypos = 2 + 2 = 4.
       	float _y = height - ((int)(height / nLineHeight) * nLineHeight);
		int ypos = 2 + (int)(_y/2);
    	_rc.set(0, 0, width, height);
        g.default_paint.setColor(0xffffffff);
   		if(curEdit == this && bActivated) {
            g.drawRoundRect(_rc, 5, 5, g.default_paint);
   	    	// The focus box turns red once the text length reaches a set nMaxLength.
   	    	g.drawFocusedBox(0, 0, width, height, nMaxLength > 0 && nCurLen >= nMaxLength ? 0x00a00000 : 0x0000a0ff);
   		} else {
    		g.fillTitleRect(0, 0, width, height, 0xFFFFFF);
   		}    	
    	// The hint appears only while the text is empty and the control is not actively being
    	// edited.
    	if(nCurLen <= 0 && !(curEdit == this && bActivated)) {
    		g.setFontColor(0xffffff, -4);
        	g.drawString(strHint, H_Margin, ypos, 20);
    		g.setFontBgColor(0xffffffff);
    	} else {
    		g.setFontColor(0x000000, 0xffffffff);
        	drawBoxedMsg(g, strTitle, H_Margin, ypos, (int)width-H_Margin*2, (int)height-8);
    	}
        if(fs != nFntSize) g.setFontSize(fs);
    	g.setFontColor(fg, bg);
    }

    /**
     * Draws dashed rules between rows, then the text character by character, wrapping when x
     * passes maxWidth or at '\n', with the cursor before character posCursor. It returns the
     * height used, at least one line.
     */
    int drawBoxedMsg(Graphics g, String msg, int startX, int startY, int maxWidth, int maxHeight) {
    	_rcView.set(startX, startY, startX + maxWidth, startY + maxHeight);

        float fAdvance = g.getCharPixelLength('*');
        int dy = 0;
        int nPageLines = (int)(height / nLineHeight); 
        g.setColor(0xa0a0a0);
		g.save();
		g.clipRect(startX, startY, maxWidth, maxHeight);
        for(int k=1; k<nPageLines; k++) {
			g.line_paint.setPathEffect(pe);
			g.drawLine(startX, k * nLineHeight + startY - 1, startX + maxWidth, k * nLineHeight + startY - 1);
			g.line_paint.setPathEffect(null);
        }    	        	
        int i = 0;
        float dx = 0f;
		g.setColor(0x000000);

		// In single-line mode the text is shifted left until the text before the cursor plus one
		// font size fits, and it is never shifted right. For example, with maxWidth 200, a 250px
		// prefix and FONT_SIZE 20, dx = -70. If posCursor is past the end, the substring throws
		// and no shift is applied.
		if(bSingleLine && msg != null) {
			try {
	        	dx = Math.min(0, maxWidth - g.getStringPixelLength(msg.substring(0, posCursor)) - defkey.FONT_SIZE);
	        	_rcView.offset(dx, 0);
			} catch(StringIndexOutOfBoundsException e) { /* do nothing */ }
		}
        
		if(msg != null) {
			for(i=0; i<msg.length(); i++) {
        		char c = msg.charAt(i);
      			// Password text uses the width of '*' for every character.
      			if(!bPassword) fAdvance = g.getCharPixelLength(c);
        		if(posCursor == i) drawCursor(g, startX+dx, startY+dy);
	        	// A '\n' wraps to the next row but is neither drawn nor advanced over.
	        	if(!bSingleLine && (dx > maxWidth || c=='\n')) {
	        		dx = 0; dy += nLineHeight;
	        	}
	        	if(bPassword) c = '*';
	        	if(c != '\n') {
		        	g.drawChar(c, startX + dx, startY + dy, 20);
	    			dx += fAdvance;
	        	}
        	}
        }
		g.restore();
		// Draws the cursor after the last character when it sits at the end, after the clip has
		// been restored.
		if(posCursor >= i) drawCursor(g, startX+dx, startY+dy);
		return Math.max(dy, nLineHeight);
    }
    
    /**
     * The invalidate on every call keeps the editor repainting so the cursor blinks. It is hidden
     * during odd 500ms periods: a tLastTime of 1200 draws it, while 1700 hides it.
     */
    void drawCursor(Graphics g, float x, float y) {
        if(curEdit == this && bActivated) {
        	invalidate();
    		if(mGameView.tLastTime / 500 % 2 == 1) return;
    		g.setColor(0x000000); g.line_paint.setStrokeWidth(2f);
    		g.drawLine(x, y, x, y + g.FNT_HEIGHT - 1); 
    		g.line_paint.setStrokeWidth(1f);
        }
    }
    /**
     * Repeats drawBoxedMsg's layout using the _rcView from the last paint. It returns the index of
     * the character under the point, or the wrapping character when the tap falls in that row past
     * the text, and the text length when nothing matches. Empty text gives 0.
     */
    int getHotItem(float x, float y) {
    	int result = 0;
        boolean bPassword = (nInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if(strTitle == null || strTitle.length() == 0) return result;

        // The text starts at the view's left edge, which holds the margin and the single-line scroll.
        x -= _rcView.left;
        float startY = _rcView.top;
        float fAdvance = getCharPixelLength('*');
        float startX = 0;
        
        for(int i=0; i<strTitle.length(); i++) {
        	char c = strTitle.charAt(i);
  			if(!bPassword) fAdvance = getCharPixelLength(c);
  			if(x >= startX && x < startX+fAdvance && y >= startY && y < startY+nLineHeight) return i;
        	if(startX > _rcView.width() || c=='\n') {
        		if(y >= startY && y < startY+nLineHeight) return i;
  				startY += nLineHeight;
        		startX = 0;
        	}
        	if(c!='\n') startX += fAdvance;
        }
        // no character hit: cursor goes to the end of the text
        return strTitle.length();
    }
    /**
     * Called on the previous editor. The IME is hidden only when the two editors' keyboard types
     * differ, otherwise the open keyboard carries over.
     */
    public void onSwitchingKeyboard(CtrlEdit newEdit) {
    	if(nKeyboardType != newEdit.nKeyboardType) removeVirtualKeyboard();
    }
    /**
     * On first use the widget is created, and OnCreated then moves the cursor to the end.
     * Otherwise the existing view is re-laid out and shown, keeping the tapped position.
     */
    public void beginEdit(int x, int y) {
    	FakeEditText et = (FakeEditText)keyboard.instance;
		posCursor = getHotItem(x, y);
    	nSelect = -1;
    	if(curEdit != null && curEdit != this) curEdit.onSwitchingKeyboard(this);
    	curEdit = this;
    	keyboard.setMargins(getScreenX(this.x), getScreenY(this.y), width, height + H_Margin);
		if(et == null) 
			keyboard.activate();
		else {
	    	et.forceLayout();
			keyboard.setVisibility(View.VISIBLE);
		}
	}
    /**
     * EditText whose events all act on the static curEdit.
     */
    static class FakeEditText extends EditText {
		public FakeEditText(Context context) { super(context); }
    	public void setVisibility(int visibility) {
    		super.setVisibility(visibility);
    		// Becoming visible reconfigures the EditText for the current editor, and being hidden
    		// marks that editor inactive.
    		if(visibility == View.VISIBLE && curEdit != null) curEdit.beginEdit();
    		if(visibility == View.GONE && curEdit != null) {
    			curEdit.bActivated = false;
    		}
    	}
    	public boolean onKeyDown(int keyCode, KeyEvent event) {
    		if(curEdit != null) {
    			curEdit.invalidate();
        		// With bNoEnter set, Enter is consumed and finishes editing as Done instead of
        		// inserting a newline.
        		if(keyCode == KeyEvent.KEYCODE_ENTER && curEdit.bNoEnter) { onEditorAction(EditorInfo.IME_ACTION_DONE); return true; }
    		}
    		return super.onKeyDown(keyCode, event);
    	}
    	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    		if(curEdit != null) curEdit.invalidate();
            // Back ends editing before the IME acts on it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                curEdit.bActivated = false;
             	curEdit.invalidate();
                keyboard.deactivate();
            }
     		return super.onKeyPreIme(keyCode, event);
        }
    	/**
    	 * super.draw is never called, so the EditText itself stays blank on screen. Each frame
    	 * copies its untrimmed text and selection start into the control while it is active.
    	 */
    	public void draw(Canvas canvas) {
    		if(curEdit != null && curEdit.bActivated) {
    			String result = getText().toString();
    			if(result.length() == 0) result = "";
    			curEdit.posCursor = getSelectionStart();
    			curEdit.strTitle = result;
    		}
    	}
    	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    		if(curEdit != null && curEdit.bActivated) {
    			// Unlike draw, this trims the text and stores null when it is blank, but the next
    			// draw overwrites that with the untrimmed text.
    			String result = super.getText().toString().trim();
    			if(result.length() == 0) result = null;
    			curEdit.strTitle = result;
    			curEdit.invalidate();
    		}
    		super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	}
    	public void onEditorAction(int actionCode) {
    		// Done sends the trimmed text, or null when blank, to onEditDone. It then always marks
    		// the control inactive and closes the widget.
    		if(actionCode == EditorInfo.IME_ACTION_DONE) {
    			String result = getText().toString().trim();
    			if(result.length() == 0) result = null;
    			if(curEdit.onEditDone(result)) {
    				curEdit.strTitle = null;
    				curEdit.posCursor = 0;
    			}
    			curEdit.bActivated = false;
                keyboard.deactivate();
    		}
    		super.onEditorAction(actionCode);
    	}
    };
    
	/**
	 * Set by a press inside the control and required on release before editing starts.
	 */
	private boolean bClickable = false;
	protected boolean pointerPressed(int x, int y) {
		if(inRect(x, y)) {
			bClickable = true;
			// Only a non-transparent control takes the drag anchor, which pointerReleased gives
			// back.
			if(!bTransparent) GameView.setDraggingAnchor(this);
			return true;
		}
		return false;
	}
	protected boolean pointerDragged(int x, int y) {
		// For a transparent control, an actual drag cancels the pending tap so that scrolling does
		// not start editing.
		if(bTransparent && bClickable) bClickable = !isActualDragging();
		return bClickable;
	}
	protected boolean pointerReleased(int x, int y) {
		if(GameView.IsDragging(this)) GameView.setDraggingAnchor(null);
		if(inRect(x, y) && bClickable) {
			invalidate();
		    beginEdit(x, y);
			return true;
		}
		return false;
	}
    /**
     * One-character buffer reused by getCharPixelLength.
     */
    char[] _szChar = new char[1];
    Paint fp = null;
    /**
     * Dashes of 3px on and 3px off with phase 2, used for the row rules in drawBoxedMsg.
     */
    private DashPathEffect pe = new DashPathEffect(new float[] { 3, 3 }, 2);
}
