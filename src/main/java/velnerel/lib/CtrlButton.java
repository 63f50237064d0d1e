/*
 * A touch button control that paints itself in one of several styles and reports presses and
 * clicks through callback interfaces. Constructors pick what it shows (a title string, an Image, a
 * Drawable, or nothing for a bare circular or rectangular hot area) and set its bounds, and the
 * setBounds override keeps any Drawable sized to match. OnPaint picks a drawing path from
 * fSubStyle and the content present, and hands titled buttons without a drawable to drawButton.
 * The pointer methods share the bPushed flag: pointerPressed sets it and, for non-transparent
 * buttons, takes the drag anchor; pointerDragged tracks whether the pointer is still inside;
 * pointerReleased clears it and fires the click handler only on a release inside the bounds.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import velnerel.game.ms3.Google.R;

public class CtrlButton extends CtrlBase
{
	/**
	 * Style values for fSubStyle. drawButton tests FULLDECO and SEETHROUGH as bits, but OnPaint
	 * compares fSubStyle for equality, so there a combined value such as FULLDECO|SEETHROUGH falls
	 * through to the default path.
	 */
	public static final int BUTTON_DEFAULT = 0;
	public static final int BUTTON_FLAT = 1;
	public static final int BUTTON_DECO = 2;
	public static final int BUTTON_FULLDECO = 4;
	public static final int BUTTON_SEETHROUGH = 8;
	
	/**
	 * For long clicks, returning true marks the event handled and cancels the push. For normal
	 * clicks the return value is ignored.
	 */
	public interface ClickHandler
	{
		public boolean onClick(final CtrlBase ctrl);
	}
	
	/**
	 * Receives the current pushed state on every paint while pushed and on every drag, not just
	 * when the state changes.
	 */
	public interface PressHandler
	{
		public boolean onPress(final CtrlBase ctrl, boolean bPress);
	}
	protected ClickHandler onClickListener, onLongClickListener;
	protected PressHandler onPressListener;
	public int rgbFocus = 0xff922b;
	public int nDefaultKey = Integer.MIN_VALUE;
	public int nAlign = Graphics.HCENTER | Graphics.VCENTER;
	public int ClickSound = R.raw.fx_click;
	protected boolean bPushed = false, bCircle = false;
	int rgbFlow1, rgbFlow2;
	/**
	 * -1 is 0xffffffff, so by default a see-through drawable is tinted opaque white when idle.
	 */
	int rgbaDrawable = -1;
	int[] st = new int[3];
	protected Image imgSrc;
	protected Drawable drSrc;
	public CtrlButton()
	{
		super();
	}
	
	/**
	 * Takes a centre and a radius and builds the bounding square, e.g. (100, 100, 20) gives bounds
	 * (80, 80, 40, 40). bCircle makes the pushed highlight a radial glow instead of a rounded
	 * rectangle.
	 */
	public CtrlButton(int x, int y, int rad)
	{
		super();
		setBounds(x - rad, y - rad, rad * 2, rad * 2);
		strTitle = null;
		bCircle = true;
	}
	
	public CtrlButton(int x, int y, int w, int h)
	{
		super();
		setBounds(x, y, w, h);
		strTitle = null;
	}
	/**
	 * Height defaults to 30.
	 */
	public CtrlButton(int x, int y, String strTitle, int w)
	{
		super();
		createButton(x, y, strTitle, w, 30);
	}
	
	public CtrlButton(int x, int y, String strTitle, int w, int h)
	{
		super();
		createButton(x, y, strTitle, w, h);
	}
	
	/**
	 * Bounds follow the image size; with a null image they stay unset. CTRL_SEETHROUGH makes
	 * CtrlCanvas2GL give this control an ARGB_8888 texture with alpha.
	 */
	public CtrlButton(int x, int y, Image imgSrc)
	{
		super();
		this.imgSrc = imgSrc;
		if (imgSrc != null)
			setBounds(x, y, (int) imgSrc.getWidth(), (int) imgSrc.getHeight());
		rgbFlow1 = 0x200000;
		rgbFlow2 = 0xffff00;
		fSubStyle = BUTTON_DEFAULT;
		fStyle = CTRL_SEETHROUGH;
	}
	
	public CtrlButton(int x, int y, Image imgSrc, int rgbFlow1, int rgbFlow2)
	{
		super();
		this.imgSrc = imgSrc;
		if (imgSrc != null)
			setBounds(x, y, (int) imgSrc.getWidth(), (int) imgSrc.getHeight());
		this.rgbFlow1 = rgbFlow1;
		this.rgbFlow2 = rgbFlow2;
		fSubStyle = BUTTON_DEFAULT;
		fStyle = CTRL_SEETHROUGH;
	}
	
	/**
	 * No bounds are set here; the setBounds override sizes the drawable once bounds are given.
	 */
	public CtrlButton(Drawable drSrc, String strTitle, boolean bTransparent)
	{
		super();
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
		this.strTitle = strTitle;
		fSubStyle = BUTTON_DEFAULT;
		fStyle = CTRL_SEETHROUGH;
	}
	
	public CtrlButton(Drawable drSrc, boolean bTransparent)
	{
		super();
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
		fSubStyle = BUTTON_DEFAULT;
		fStyle = CTRL_SEETHROUGH;
	}
	private void createButton(int x, int y, String strTitle, int w, int h)
	{
		// A zero width means auto-size: title pixel length plus 16, so an 84-pixel title gives a
		// 100-wide button.
		if (w == 0)
			w = (int) GameView.mGameCanvas.getStringPixelLength(strTitle) + 16;
			
		this.strTitle = strTitle;
		setBounds(x, y, w, h);
		rgbFlow1 = 0x80ff;
		rgbFlow2 = 0x000000;
	}
	
	/**
	 * Replaces fSubStyle, not fStyle, despite the parameter name.
	 */
	public CtrlButton setButtonStyle(int fStyle)
	{
		this.fSubStyle = fStyle;
		return this;
	}
	
	public CtrlButton registerClickHandler(ClickHandler listener)
	{
		onClickListener = listener;
		return this;
	}
	
	public CtrlButton registerLongClickHandler(ClickHandler listener)
	{
		onLongClickListener = listener;
		return this;
	}
	public CtrlButton registerPressHandler(PressHandler listener)
	{
		onPressListener = listener;
		return this;
	}
	public CtrlButton setDrawableColor(int color)
	{
		rgbaDrawable = color;
		return this;
	}
	public CtrlButton setDefaultSound(int sndID)
	{
		ClickSound = sndID;
		return this;
	}
	public void setKey(int nDefaultKey)
	{
		this.nDefaultKey = nDefaultKey;
	}
	private String[] strLines = null;
	private String oldStrCmd = null;
	/**
	 * Draws a boxed, optionally multi-line title at the given rectangle, with colours from the
	 * pushed and style flags. Graphics state is saved at the start and restored at the end, so
	 * font and colour changes do not leak to the caller.
	 */
	public void drawButton(Graphics g, String strCmd, float X0, float Y0, float W, float H, boolean bPush, boolean disabled)
	{
		g.save();
		if ((fSubStyle & BUTTON_FULLDECO) == BUTTON_FULLDECO)
		{
			// A pushed full-deco button shifts 3 px right and down so it looks pressed in.
			final float offset = (bPush ? 6 : 0) / 2.0f;
			X0 += offset;
			Y0 += offset;
			
			if ((fSubStyle & BUTTON_SEETHROUGH) != BUTTON_SEETHROUGH)
			{
				Image imgButton = png.prepareImages("imgCommon", 35);
				imgButton.forceSize(W, H);
				g.drawImage(imgButton, X0, Y0, Graphics.LEFT | Graphics.TOP);
			}
			g.setFontColor(0x000000, -1);
		}
		else
		{
			if ((fSubStyle & BUTTON_SEETHROUGH) != BUTTON_SEETHROUGH)
			{
				g.setColor(bPush ? 0x7f00 : 0x000000);
				g.fillRect(X0, Y0, W, H);
			}
			g.setColor(bPush ? 0xff00 : 0xa0a0a0);
			g.drawRect(X0 + 2, Y0 + 2, W - 4, H - 4);
			g.setFontColor(!bPush ? 0xffffff : 0xff00, -7);
		}
		if (strCmd != null)
		{
			// re-split only when a different title string is passed in
			if (oldStrCmd != strCmd || strLines == null)
			{
				// The comparison is by reference, so a new string with equal content is still
				// split again.
				oldStrCmd = strCmd;
				strLines = strCmd.split("\n");
			}
			
			g.setFontSize(defkey.FONT_SIZE);
			
			// Centres the block of lines vertically. With H 60, Y0 0, three lines and FNT_HEIGHT
			// 20, Y1 = 30 − 20 = 10, giving line centres at 10, 30 and 50.
			float Y1 = Y0 + H / 2.0f - (strLines.length - 1) * g.FNT_HEIGHT / 2;
			
			for (String line : strLines)
			{
				float tmp = CtrlRichTextBox.getLinePixelWidth(line, 0, false);
				// Lines wider than 90% of the control width are shrunk to fit: width 100 and a 120
				// px line scale the font by 90/120 = 0.75. The check uses the field width, not W.
				if (tmp > width * 0.9f)
					g.setFontSize(defkey.FONT_SIZE * width * 0.9f / tmp);
				
				CtrlRichTextBox.drawColorString(g, line, X0 + W / 2, Y1, Graphics.HCENTER | Graphics.VCENTER);
				
				// Restore the base size so each line is measured against the full font.
				g.setFontSize(defkey.FONT_SIZE);
				Y1 += g.FNT_HEIGHT;
			}
		}
		g.restore();
	}
	/**
	 * Wide buttons (width > 2 × height) get a square icon of side FONT_SIZE, centred vertically at
	 * the left edge, in parent coordinates. Other buttons get the drawable stretched over the full
	 * width, with 10 px kept free at the bottom when there is a title.
	 */
	void setDrawableSize()
	{
		if (drSrc != null)
		{
			if (width > height * 2)
			{
				float sw = defkey.FONT_SIZE;
				float yD = (height - sw) / 2;
				drSrc.setBounds((int) x, (int) (y + yD), (int) (x + sw), (int) (y + yD + sw));
			}
			else
			{
				int yD = (int) height;
				if (strTitle != null)
					yD -= 10;
				drSrc.setBounds(0, 0, (int) width, yD);
			}
		}
	}
	public void setDrawable(Drawable drSrc)
	{
		this.drSrc = drSrc;
		setDrawableSize();
		invalidate();
	}
	/**
	 * Every bounds change also re-sizes the drawable, so drawable and control stay in step.
	 */
	@Override
	public CtrlBase setBounds(float x, float y, float width, float height)
	{
		super.setBounds(x, y, width, height);
			
		setDrawableSize();
		return this;
	}
	@Override
	public void OnPaint(Graphics g)
	{
		// While held, each repaint re-reports the press.
		if (bPushed && onPressListener != null)
			onPressListener.onPress(this, true);
		
		if (fSubStyle == BUTTON_FLAT)
		{
			g.setColor(bPushed ? 0x000000 : rgbBase);
			g.fillRect(0, 0, width, height - 2);
			g.setColor(0x000000);
			g.fillRect(0, height - 2, width, 2);
			g.saveFontColor();
			g.setFontColor(0xffffff, -1);
			g.drawString(strTitle, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.restoreFontColor();
		}
		else if (fSubStyle == BUTTON_DECO)
			CtrlMenu.drawFlatButton(g, strTitle, 0, 0, width, height, rgbBase, bPushed);
		else
		{
			g.saveFontColor();
			
			if (drSrc != null)
			{
				if (fSubStyle == BUTTON_SEETHROUGH)
				{
					// Clears the offscreen render surface to transparent before the tinted
					// drawable goes on it.
					if (imgRender != null)
						g.clearA(0);
					// Tint priority: disabled grey, then pushed green, then the configured
					// rgbaDrawable.
					if (bDisabled)
						drSrc.setColorFilter(0xff202020, PorterDuff.Mode.SRC_ATOP);
					else if (bPushed)
					{
						drSrc.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
						// Asks for another repaint while held, so OnPaint and the press callback
						// run again.
						invalidate();
					}
					else
						drSrc.setColorFilter(rgbaDrawable, PorterDuff.Mode.SRC_ATOP);
					drSrc.setAlpha(0xff);
				}
				else
				{
					drSrc.clearColorFilter();
					if (bDisabled)
					{
						drSrc.setColorFilter(0x40808080, PorterDuff.Mode.SRC_ATOP);
						g.setColor(0xc0c0c0);
					}
					else
						g.setColor(!bPushed ? 0x292e32 : 0x000000);
						
					g.fillRoundRect(0, 0, width, height, 3, 3);
				}
				if (strTitle != null)
				{
					// The current font size is saved here and put back after the title is drawn.
					final float width0 = g.getFontSize();
					if (this.width > this.height * 2)
					{
						if (bDisabled)
							g.setFontColor(0xc0c0c0, -3);
						else
						{
							if (fSubStyle == BUTTON_SEETHROUGH)
								g.setFontColor(bPushed ? 0xff00 : 0xffffff, -7);
							else
								g.setFontColor(0xffffff, -1);
						}
						g.setFontSize(defkey.FONT_SIZE);
						final float wIcon = defkey.FONT_SIZE;
						// The block is text width plus an icon slot of 1.318 × FONT_SIZE, placed
						// by nAlign. With width 200, FONT_SIZE 20 and text 100, textW is 126.36
						// and centring gives xOffset ≈ 36.8, so the icon spans 36–56 and the text
						// starts at ≈ 63.2.
						float textW = g.getStringPixelLength(strTitle) + wIcon * 1.318f;
						float xOffset = ((nAlign & Graphics.LEFT) == Graphics.LEFT) ? 0
								: ((nAlign & Graphics.RIGHT) == Graphics.RIGHT) ? (width - textW) : ((width - textW) / 2);
						g.drawString(strTitle, xOffset + wIcon * 1.318f, this.height / 2, Graphics.LEFT | Graphics.VCENTER);
						
						float yD = (height - wIcon) / 2;
						drSrc.setBounds((int) xOffset, (int) yD, (int) (xOffset + wIcon), (int) (yD + wIcon));
						drSrc.draw(g);
					}
					else
					{
						drSrc.draw(g);
						// A 10-size caption at the bottom, matching the 10 px that setDrawableSize
						// keeps free under the drawable.
						g.setFontSize(10f);
						if (bDisabled)
							g.setFontColor(0x808080, -3);
						else
							g.setFontColor(0xffffff, -1);
						
						g.drawString(strTitle, width / 2, this.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
					}
					g.setFontSize(width0);
				}
				else
					drSrc.draw(g);
			}
			else
			{
				if (strTitle == null)
				{
					if (imgSrc != null)
					{
						g.drawImage(imgSrc, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
						if (bPushed)
						{
							// Passes the top-left of the centred image so the glow lines up with
							// it.
							drawAura(g, imgSrc, width / 2 - imgSrc.getWidth() / 2, height / 2 - imgSrc.getHeight() / 2);
						}
					}
					else if (bPushed)
					{
						if (bCircle)
						{
							// The fill runs from opaque white at the centre to fully transparent
							// at the rim.
							g.default_paint.setShader(new RadialGradient(width / 2, height / 2, width / 2, 0xffffffff,
									0x00ffffff, Shader.TileMode.CLAMP));
							g.fillArc(width / 2, height / 2, width / 2);
							g.default_paint.setShader(null);
						}
						else
						{
							g.setAlpha(128);
							g.setColor(0xff922b);
							g.fillRoundRect(0, 0, width, height, 5, 5);
							g.setAlpha(255);
						}
						invalidate();
					}
				}
				else
					drawButton(g, strTitle, 0, 0, width, height, bPushed, bDisabled);
			}
			
			g.restoreFontColor();
		}
	}
	/**
	 * Draws a blurred, semi-transparent white copy of the image's alpha mask over the image as a
	 * pressed glow. The blur filter is reset afterwards.
	 */
	public void drawAura(Graphics g, Image img, float X0, float Y0)
	{
		Bitmap bmp = img.extractAlpha();
		final float width = img.width;
		final float height = img.height;
		
		g.setBlurDrawFilter(3.0f);
		g.default_paint.setColor(0x60ffffff);
		g.drawBitmap(bmp, null, new RectF(X0, Y0, X0 + width, Y0 + height), g.default_paint);
		g.resetBlurFilter();
	}
	@Override
	public boolean pointerPressed(int x, int y)
	{
		// A transparent button still shows as pushed but returns false and takes no anchor, so the
		// press also reaches whatever is beneath it.
		if (inRect(x, y))
		{
			bPushed = true;
			invalidate();
			
			if (!bTransparent)
			{
				mGameView.setDraggingAnchor(this);
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean pointerDragged(int x, int y)
	{
		boolean bLast = bPushed;
		
		// For a transparent button, the push is cancelled as soon as isActualDragging reports a
		// real drag, so dragging across it does not click it.
		if (bTransparent && bPushed)
			bPushed = !isActualDragging();
			
		// While this button holds the drag anchor, the pushed state follows whether the pointer is
		// inside.
		if (mGameView.IsDragging(this))
		{
			bPushed = inRect(x, y);
			
			if (null != onPressListener)
			{
				onPressListener.onPress(this, bPushed);
			}
			
			if (bLast != bPushed)
				invalidate();
				
			return !bTransparent;
		}
		
		if (null != onPressListener)
		{
			onPressListener.onPress(this, bPushed);
		}
		if (bLast != bPushed)
			invalidate();
		return false;
	}
	@Override
	public boolean pointerReleased(int x, int y)
	{
		// A click needs the press to have started here (bPushed) and the release to land inside.
		// The sound plays before the handler runs.
		if (bPushed)
		{
			bPushed = false;
			if (mGameView.IsDragging(this))
				mGameView.setDraggingAnchor(null);
			
			if (null != onPressListener)
			{
				onPressListener.onPress(this, false);
			}
			
			if (inRect(x, y) && onClickListener != null)
			{
				mGameView.playEffect(ClickSound);
				onClickListener.onClick(this);
			}
			invalidate();
			return !bTransparent;
		}
		return false;
	}
	@Override
	protected boolean pointerLongPressed(int x, int y)
	{
		// If the long-click handler returns true, bPushed is cleared, so the following release
		// fires no normal click.
		if (bPushed && inRect(x, y) && onLongClickListener != null)
		{
			if (mGameView.IsDragging(this))
				mGameView.setDraggingAnchor(null);
			if (onLongClickListener.onClick(this))
			{
				bPushed = false;
				invalidate();
				return true;
			}
		}
		return super.pointerLongPressed(x, y);
	}
}
