/*
 * A message dialog holding a rich-text message, an optional text input and OK and/or Cancel
 * buttons chosen by bit flags. Children are added in that order, so buttons start at child index
 * 1, or 2 when an input exists. Layout and height code rely on this order, and each button's click
 * returns the result of the overridable OnOK or OnCancel.
 */
package velnerel.lib;

public class CtrlMessageDlg extends CtrlBase {
	static final int BTN_OK = 1;
    static final int BTN_CANCEL = 2;
    /**
     * OK and Cancel bits together.
     */
    static final int BTN_OKCANCEL = 3;

    CtrlRichTextBox msg;
    CtrlEdit edit;
	/**
	 * Default handlers return false; subclasses override to act on the click.
	 */
	public boolean OnCancel() {
		return false;
	}
	public boolean OnOK() {
		return false;
	}
	public CtrlMessageDlg(String msg, int nButtons) {
		super();
		addMsg(msg);
		addButtons(nButtons);
	}
	public CtrlMessageDlg(String msg, String title, int style, int nButtons) {
		super();
		addMsg(msg);
		addInput(title, style);
		addButtons(nButtons);
    }
	private void addMsg(String msg) {
		this.msg = new CtrlRichTextBox(true, 310);
        this.msg.setText(msg);
        this.msg.setDefaultColor(0xff942b, 0);
        this.addChild(this.msg);
	}
	private void addInput(String title, int style) {
		this.edit = new CtrlEdit(title, style, true);
        this.edit.setFontSize(12);
        this.edit.bShadow = false;
        this.addChild(this.edit);
	}
	private void addButtons(final int nButtons) {
		if((nButtons & BTN_OK) == BTN_OK) {
            this.addChild(
                    new CtrlButton(png.loadImageAsDrawable("imgCommon", 20), GameView.getString(android.R.string.ok), false)
                            .registerClickHandler(new CtrlButton.ClickHandler() {
                                @Override
                                public boolean onClick(CtrlBase pCtrl) {
                                    return OnOK();
                                }
                            })
            ).setID(BTN_OK);
        }
        if((nButtons & BTN_CANCEL) == BTN_CANCEL) {
            this.addChild(
                    new CtrlButton(png.loadImageAsDrawable("imgCommon", 21), GameView.getString(android.R.string.cancel), false)
                            .registerClickHandler(new CtrlButton.ClickHandler() {
                                @Override
                                public boolean onClick(CtrlBase pCtrl) {
                                    return OnCancel();
                                }
                            })
            ).setID(BTN_CANCEL);
        }
	}
    /**
     * Returns null when there is no input or its text is empty.
     */
    public String getInputString() {
        if(this.edit==null || this.edit.strTitle==null || this.edit.strTitle.length()==0) return null;
        return this.edit.strTitle;
    }
    @Override
	public float getActualHeight() {
		int c = countChild();
		int y = 8;
		y += this.msg.getActualHeight() + 16;
        int firstControl = 1;
		if(this.edit!=null) {
            y += 32;
            // The input is the second child, so the buttons start after it.
            firstControl = 2;
        }
        if(c>firstControl) {
            y += 34;
        }
		return y;
	}
	@Override
	public void recalcLayout() {
        float y = 0;
		int nControl = countChild();
		y = 4;
		this.msg.setBounds(4, 4, this.width-8, this.msg.getActualHeight() + 16);
		y += this.msg.height;
		int firstControl = 1;
		if(this.edit!=null) {
			this.edit.setBounds(4,(int)y+4,width-8,24);
			firstControl = 2;
		}
		if(nControl>firstControl) {
			// Buttons share the width evenly, e.g. width 206 with two buttons gives 100 each, all
			// 30 px high and pinned 4 px above the bottom.
			float btn_width = (this.width - 6) / (nControl-firstControl);
            int x = 0;
			for(int i=firstControl; i<nControl; i++) {
				CtrlBase child = getChildByIndex(i);
				if(child==null) continue;
                child.setBounds(x+3, this.height-4-30, btn_width-1, 30);
				x += btn_width;
			}
		}
        super.recalcLayout();
	}
	@Override
	public void OnPaint(Graphics g) {
		g.setColor(0);
		g.fillRoundRect(1,1,width-3,height-3,5,5);
		g.setColor(0xff942b);
		g.drawRoundRect(1,1,width-3,height-3,5,5);
	}

}
