/*
 * Renders each child control into its own offscreen texture and composites those textures with
 * OpenGL, with timed fade effects between pages. Children form a linked list through child/next.
 * ExpireCtrl swaps a child for a TextureDummy that holds only its texture and carries the id
 * EXPIRED_CONTROL, and drawExpired fades that placeholder out over tmAction ms and then closes it.
 * tmStart marks the start of an animation: subPaint derives its progress from it, marks the whole
 * area invalid while it runs and resets it to 0 once progress reaches 1.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class CtrlCanvas2GL extends CtrlBase
{
	/**
	 * Sentinel id that marks a fading placeholder.
	 */
	public static final int EXPIRED_CONTROL = 0x7fffffff;
	
	/**
	 * Paints nothing itself; its only content is the texture moved from the expired control.
	 */
	class TextureDummy extends CtrlBase
	{
		long tmExpire = 0;
		
		@Override
		public void OnPaint(Graphics g)
		{
			
		}
	}
	
	/**
	 * Length of every fade and dim animation, in milliseconds.
	 */
	static final long tmAction = 500;
	long tmStart = 0;
	@Override
	public boolean paint(Graphics g)
	{
		rcInvalid.setEmpty();
		return subPaint((GLGraphics) g);
	}
	
	@Override
	public void OnPaint(Graphics g)
	{
		
	}
	boolean subPaint(GLGraphics g)
	{
		if (!this.isVisible())
		{
			rcInvalid.setEmpty();
			return false;
		}
		
		CtrlBase child = this.child;
		boolean bUpdated = false;
		// Animation progress from 0 to 1: 250 ms after tmStart gives 0.5. With no animation
		// running (tmStart 0) it is 1.
		final float fProg = (tmStart != 0) ? Math.min(1f, (System.currentTimeMillis() - tmStart) / (float) tmAction) : 1f;
		if (rgbBase != 0)
		{
			g.setGLColor(rgbBase);
			g.fillRectGL(0, 0, width, height);
		}
		
		while (child != null)
		{
			// Placeholders are skipped here and drawn afterwards by drawExpired, on top of the
			// live children.
			if (child.id == EXPIRED_CONTROL)
			{
			}
			else
			{
				if (!child.isVisible() || child.width <= 0 || child.height <= 0)
				{
					child = child.next;
					continue;
				}
				
				// recreate the render texture when missing or when the control was resized
				if (child.imgRender == null || child.imgRender.width != child.width || child.imgRender.height != child.height)
				{
					if (null != child.imgRender)
					{
						// The old bitmap and GL texture are freed before the replacement is made,
						// so a resize does not leak them.
						child.imgRender.bmp.recycle();
						if (child.imgRender.getTextureID() != -1)
							GLGraphics.releaseTexture(child.imgRender.getTextureID());
					}
					
					// See-through controls need an alpha channel; opaque ones use the smaller
					// RGB_565 format.
					final Bitmap.Config cfg = (child.fStyle & CTRL_SEETHROUGH) == CTRL_SEETHROUGH ? Bitmap.Config.ARGB_8888
							: Bitmap.Config.RGB_565;
					// The bitmap is allocated at the texture scale tRX/tRY, forced back to the
					// logical size, and its Graphics scaled to match. invalidate then makes the
					// child redraw into the new texture.
					child.imgRender = Image.createImage(child.width * g.tRX, child.height * g.tRY, cfg);
					child.imgRender.bmp.eraseColor(0);
					child.imgRender.forceSize(child.width, child.height);
					GLGraphics.addTexture(child.imgRender);
					child.gRender = child.imgRender.getGraphics();
					child.gRender.scale2Screen(1f / GameView.rX, 1f / GameView.rY);
					
					child.invalidate();
				}
				if (tmStart != 0)
				{
					// While an animation runs, the whole container is repainted each pass.
					rcInvalid.set(0, 0, width, height);
				}
				else
					child.alpha = 1f;
					
				if (child.imgRender != null)
				{
					if (child.doPan(true))
						bUpdated = true;
					
					// Disabled children are dimmed by a black overlay that ramps with fProg up to
					// 0.618, so highlightOn fades the other controls out gradually.
					if (child.bDisabled)
					{
						g.setGLAlpha(child.alpha);
						g.drawImageGLDirect(child.imgRender, child.x, child.y, Graphics.LEFT | Graphics.TOP, false);
						g.setGLColor(0.618f * fProg, 0, 0, 0);
						g.fillRectGL(child.x, child.y, child.width, child.height);
					}
					else
					{
						g.setGLAlpha(child.alpha);
						g.drawImageGLDirect(child.imgRender, child.x, child.y, Graphics.LEFT | Graphics.TOP,
								child.Render());
					}
				}
			}
			
			child = child.next;
		}
		
		drawExpired(g);
		
		g.setGLAlpha(1.0f);
		
		// Reached only when no child panned and the container is already validated.
		if (!bUpdated && isValidated())
		{
			GameView.SetWindowEmpty();
		}
		
		if (fProg >= 1.0f)
			tmStart = 0;
		
		return false;
	}
	protected void drawCtrls(GLGraphics g)
	{
		CtrlBase child = this.child;
		
		g.setColor(0xff0000);
		g.setGLAlpha(1f);
		g.resetClip();
		while (child != null)
		{
			g.drawRectGL(child.x + 1, child.y + 1, child.width - 2, child.height - 2);
			child = child.next;
		}
	}
	/**
	 * Fades each placeholder from alpha 1 to 0 over tmAction ms from its tmExpire (100 ms in,
	 * alpha is 0.8). Once finished, it is closed, and its next pointer is read first so the walk
	 * can continue.
	 */
	protected void drawExpired(GLGraphics g)
	{
		CtrlBase child = this.child;
		long tmThis = System.currentTimeMillis();
		
		while (child != null)
		{
			if (child.id == EXPIRED_CONTROL)
			{
				final float fProg = (tmThis - ((TextureDummy) child).tmExpire) / (float) tmAction;
				if (fProg < 1.0f)
				{
					if (child.imgRender != null && child.isVisible())
					{
						g.setGLAlpha(1f - fProg);
						g.drawImageGLDirect(child.imgRender, child.x, child.y, Graphics.LEFT | Graphics.TOP, false);
					}
				}
				else
				{
					CtrlBase next = child.next;
					child.close();
					child = next;
					continue;
				}
			}
			
			child = child.next;
		}
	}
	
	/**
	 * Only a live control that has already rendered (gRender set) is swapped for a placeholder,
	 * which is returned. Anything else is closed and null is returned.
	 */
	public CtrlBase ExpireCtrl(CtrlBase ctrl)
	{
		tmStart = 0;
		if (ctrl.id != EXPIRED_CONTROL && ctrl.gRender != null)
		{
			// replace the control in the sibling list with a texture-only placeholder that fades out
			TextureDummy ctrlClone = new TextureDummy();
			ctrlClone.tmExpire = System.currentTimeMillis();
			ctrlClone.imgRender = Image.moveTextureOnly(ctrl.imgRender);
			ctrlClone.setBounds(ctrl.x, ctrl.y, ctrl.width, ctrl.height);
			ctrlClone.id = EXPIRED_CONTROL;
			
			// The placeholder takes the control's place in the sibling list; when the control was
			// first, the parent's child pointer is updated instead.
			ctrlClone.prev = ctrl.prev;
			ctrlClone.next = ctrl.next;
			ctrlClone.parent = ctrl.parent;
			
			if (ctrl.prev != null)
			{
				ctrl.prev.next = ctrlClone;
			}
			else if (ctrl.parent != null)
			{
				ctrl.parent.child = ctrlClone;
			}
			if (ctrl.next != null)
			{
				ctrl.next.prev = ctrlClone;
			}
			// The old control is detached from the list and hidden, and its texture now belongs to
			// the placeholder.
			ctrl.finalize();
			ctrl.parent = null;
			ctrl.next = null;
			ctrl.prev = null;
			ctrl.setVisible(false);
			return ctrlClone;
		}
		else
			ctrl.close();
		return null;
		
	}
	
	public void ExpirePrevPage()
	{
		CtrlBase child = this.child;
		
		while (child != null)
		{
			// next is saved first because ExpireCtrl unlinks the child.
			CtrlBase next = child.next;
			ExpireCtrl(child);
			child = next;
		}
	}
	
	/**
	 * True when there are no children or only fading placeholders.
	 */
	public boolean IsEmpty()
	{
		CtrlBase child = this.child;
		while (child != null)
		{
			if (child.id != EXPIRED_CONTROL)
				return false;
				
			child = child.next;
		}
		return true;
	}
	
	/**
	 * Starts the page animation only when at least one placeholder exists, and reports whether it
	 * did.
	 */
	public boolean ReadyNextPage()
	{
		tmStart = 0;
		if (getChildByID(EXPIRED_CONTROL) != null)
		{
			tmStart = System.currentTimeMillis();
			invalidate();
			return true;
		}
		return false;
	}
	
	/**
	 * Disables every child except ctrl and starts the timer that drives the dimming ramp in
	 * subPaint.
	 */
	public void highlightOn(CtrlBase ctrl)
	{
		if (hasChild(ctrl))
		{
			SetEnableChildren(false);
			ctrl.setEnable(true);
			tmStart = System.currentTimeMillis();
			invalidate();
		}
		
	}
	
	public void doAnimation()
	{
		tmStart = System.currentTimeMillis();
		invalidate();
	}
	
	public void SetEnableChildren(boolean enable)
	{
		CtrlBase child = this.child;
		while (child != null)
		{
			child.setEnable(enable);
			child = child.next;
		}
	}
	
	/**
	 * Removes every live child and keeps the placeholders, so their fades can finish.
	 */
	public void ClearGabage()
	{
		CtrlBase child = this.child;
		while (child != null)
		{
			CtrlBase next = child.next;
			if (child.id != EXPIRED_CONTROL)
				removeChild(child);
			child = next;
		}
	}
}
