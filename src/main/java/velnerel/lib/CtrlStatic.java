/*
 * Paints a label: a background fill or a see-through clear, then either the image alone stretched
 * over the control, or an optional image at the left with the title centred in the width that
 * remains. A title with newlines is drawn as a stack of lines centred on the control's vertical
 * middle.
 */
package velnerel.lib;

import android.util.Log;

public class CtrlStatic extends CtrlBase {
	public Image imgStatic;
	public int rgbBase = 0;
	public int rgbFont = 0xffffff;
	public int nFntSize = defkey.FONT_SIZE;
	public CtrlStatic() {
		
	}
	
	public CtrlStatic(Image icon, String title)
	{
		imgStatic = icon;
		strTitle = title;
	}
	
	/**
	 * The first argument is the font colour and the second is the background.
	 */
	public CtrlStatic setProperty(int color, int rgb, int fontSize)
	{
		rgbFont = color;
		rgbBase = rgb;
		nFntSize = fontSize;
		return this;
	}

	
	public	void	OnPaint(Graphics g)
	{
		int n;

		// See-through clears the canvas and skips the fill; n is the style handed to setFontColor,
		// or -3 when disabled.
		if ((fStyle & CTRL_SEETHROUGH) == CTRL_SEETHROUGH) {
			g.clearA(0);
			n = -1;
		} else {
			n = -7;
			if (imgStatic == null) {
				g.setColor(rgbBase);
				g.fillRect(0, 0, width, height);
			}
		}
		// An image without a title is forced to the control's size; a missing bitmap is logged
		// instead of drawn.
		if (strTitle == null && imgStatic != null) {
			if (imgStatic.bmp != null) {
				imgStatic.forceSize(width, height);
				g.drawImage(imgStatic, 0, 0, 20);
			} else
				Log.e("velnerel.lib", "CtrlStatic:nullified image");
		} else {
			float w_title = width;
			float w_img = 0;

			if (imgStatic != null) {
				imgStatic.ensureSize(width, height);
				g.drawImage(imgStatic, 0, 0, 20);
				w_img = imgStatic.width;
				w_title -= w_img;
			}
			
			
			if (strTitle != null) {
				g.setFontSize(nFntSize);
				g.setFontColor(rgbFont, bDisabled ? -3 : n);
				int i = strTitle.indexOf('\n');
				if (i < 0) {
					g.drawString(strTitle, w_img + w_title / 2.0f, height / 2.0f, 3);
				} else {
					// There is one more line than newlines: "a\nb" gives 2, so the first line
					// starts one font height above the middle.
					int cnt = 1;
					float y = height / 2.0f;
					// count the lines
					while (i >= 0) {
						i = strTitle.indexOf('\n', i+1);
						cnt ++;
					}
					float y1 = y - ((cnt * g.FNT_HEIGHT)/2);
					int i0 = 0;
					// i is -1 after counting, so the first pass finds the first newline; each pass
					// draws up to the next newline and the last pass draws the rest.
					do {
						i = strTitle.indexOf('\n', i+1);
						if (i == -1)
							g.drawString(strTitle.substring(i0), w_title/2.0f+w_img, y1, 17);
						else
							g.drawString(strTitle.substring(i0, i), w_title/2.0f+w_img, y1, 17);
						i0 = i + 1;
						y1 += g.FNT_HEIGHT;
					} while (i >= 0);
				}
				g.setFontSize(defkey.FONT_SIZE);
			}
		}
	}
}
