/*
 * A toggle button that shows one of two shared check-mark drawables by state. Its default click
 * handler flips nSelect between 0 and 1, swaps the drawable and passes the new state to
 * onStateChanged, which subclasses can override.
 */
package velnerel.lib;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class CtrlCheckButton extends CtrlButton
{
	/**
	 * Shared by all instances and reloaded by each constructor.
	 */
	static Drawable[] drCheck = new Drawable[2];
	boolean bEnsureCheck = false;
	boolean bLastState = false;
	/**
	 * bWantMultiple is used as the initial checked state.
	 */
	public CtrlCheckButton(String strTitle, boolean bWantMultiple)
	{
		super();
		this.strTitle = strTitle;
		drCheck[0] = png.loadImageAsDrawable("imgCommon", 14);
		drCheck[1] = png.loadImageAsDrawable("imgCommon", 15);
		setChecked(bWantMultiple);
		onClickListener = onDefaultClickListener;
		nAlign = Graphics.HCENTER;
		bEnsureCheck = false;
		this.bLastState = bWantMultiple;
		
		fSubStyle = BUTTON_SEETHROUGH;
		fStyle = CTRL_SEETHROUGH;
	}
	public CtrlCheckButton setAlign(int nAlign)
	{
		this.nAlign = nAlign;
		return this;
	}
	public void setChecked(boolean bChk)
	{
		nSelect = bChk ? 1 : 0;
		drSrc = drCheck[nSelect];
		invalidate();
	}
	public boolean isChecked()
	{
		return nSelect == 1;
	}
	/**
	 * Writes "modified" as whether the state differs from the previous call (or from
	 * construction), then records the current state.
	 */
	public boolean isChecked(Bundle data)
	{
		boolean bChecked = nSelect == 1;
		data.putBoolean("modified", bChecked != bLastState);
		bLastState = bChecked;
		return bChecked;
	}
	public CtrlCheckButton ensureCheck(boolean bChecked)
	{
		this.bEnsureCheck = bChecked;
		return this;
	}
	@Override
	public String toString()
	{
		// Returns null when a check is required but the box is unchecked; otherwise "0" or "1".
		if (bEnsureCheck && nSelect == 0)
			return null;
		return Integer.toString(nSelect);
	}
	protected ClickHandler onDefaultClickListener = new ClickHandler()
	{
		@Override
		public boolean onClick(CtrlBase ctrl)
		{
			setChecked(nSelect == 0);
			return onStateChanged(nSelect == 1);
		}
		
	};
	
	public boolean onStateChanged(boolean bChecked)
	{
		return true;
	}
	
}
