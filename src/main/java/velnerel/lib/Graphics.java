/*
 * Wraps an Android Canvas that draws into a bitmap, and adds shared Paint objects plus
 * anchor-based helpers for images, text, shapes and time-animated color effects. Each draw call
 * uses the color, alpha, filter and transfer mode already set through setColor, setAlpha,
 * setFontColor and the filter and mode setters, so callers set that state before drawing.
 * scale2Screen scales the canvas and stores the inverse factors in rX and rY. The image routines
 * use these factors to undo the scale for a moment, and the text effects use them as a one-pixel
 * offset. save, restore and translate are overridden so that orgX and orgY follow the accumulated
 * translation in step with the canvas state stack.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;

import java.util.Stack;

public class Graphics extends Canvas {
/**
 * Anchor bits are combined with OR. Every anchored draw tests RIGHT before HCENTER and BOTTOM
 * before VCENTER, so an edge flag wins when both are set, and LEFT or TOP cause no shift.
 */
public static final int VCENTER = 0x02;
public static final int HCENTER = 0x01;

public static final int CENTER = VCENTER | HCENTER; // 3
/**
 * drawString skips measuring the text only when the anchor is exactly this value, so it returns
 * width 0 in that case.
 */
public static final int LEFT_TOP = Graphics.LEFT | Graphics.TOP; // 20

public static final int RIGHT = 0x08;
public static final int LEFT = 0x04;
public static final int TOP = 0x10;
public static final int BOTTOM = 0x20;
public static final int BASELINE = 0x40;

public static final int MEASURE = 0x80;

/**
 * These negative codes are stored in nfntBgColor and pick a text effect in drawString. Any other
 * value, including an ordinary non-negative color, falls to the default branch and draws plain
 * text.
 */
public static final int FNTBG_TRANSPARENT = -0x01;
public static final int FNTBG_DECOSTYLE = -0x02;
public static final int FNTBG_DISABLED = -0x03;
public static final int FNTBG_SCAR = -0x04;
public static final int FNTBG_BOLD = -0x05;
public static final int FNTBG_DEEPSCAR = -0x06;
public static final int FNTBG_FLOAT = -0x07;
public static final int FNTBG_ITALIC = -0x08;

/**
 * Kept in step with the canvas target by setBitmap, because the clear methods erase this bitmap
 * directly.
 */
public Bitmap _bmp;
/**
 * Fill paint for shapes, blur masks and transfer modes. Its alpha is merged into plain RGB colors
 * by setColor and setFontFgColor.
 */
public Paint default_paint = null;
/**
 * Scratch paint for text effects. Each drawString branch sets only what it needs, so style, stroke
 * and color stay as the last branch left them.
 */
public Paint sfx_paint = null;

/**
 * After scale2Screen this equals rX, which is one device pixel in canvas units.
 */
public float defStroke = 1.0f;

/**
 * Inverse of the last scale2Screen factors, and 1 while unscaled. For example, scale2Screen(2, 2)
 * gives rX = rY = 0.5.
 */
public float rX = 1.0f;
public float rY = 1.0f;
/**
 * Running sum of translate offsets. The overridden save records it and restore brings it back.
 */
public float orgX = 0;
public float orgY = 0;
/**
 * Current alpha shifted into the top byte and ORed onto RGB values. It starts fully opaque.
 */
int alpha= 0xFF000000;
public Paint fnt_paint;

public Paint line_paint;

public Paint copy_paint;
/**
 * LIFO snapshots used by saveFontColor and restoreFontColor.
 */
Stack<_fntColor> _fontColorStack=new Stack<_fntColor>();
PorterDuffXfermode pdClear= new PorterDuffXfermode(PorterDuff.Mode.CLEAR); 
PorterDuffXfermode pdReplace= new PorterDuffXfermode(PorterDuff.Mode.SRC); 
/**
 * Destination rectangle shared by the image draws. Each call overwrites it.
 */
RectF rcParam=new RectF();
/**
 * Foreground color held as RGB only. Alpha is added when it is applied to a paint.
 */
private int   nfntColor=0xffffff;
private int   nfntBgColor=FNTBG_TRANSPARENT;
public int FNT_HEIGHT;
public int FNT_ASCENT;
public int HANFONT_WIDTH=11;
public int ENGFONT_WIDTH=6;

/**
 * Starts at -1 so that the first setFontSize call with any real size re-measures the font.
 */
private float   lastFontSize=-1;
char[] _szChar = new char[1];
/**
 * Scratch rectangle shared by the arc and round-rect helpers.
 */
RectF rc = new RectF();
/**
 * Creates the fill, text, effect, stroke and bitmap paints, then measures the font so that the
 * metric fields match fnt_paint's initial size.
 */
public Graphics(Bitmap bmp) {
    super(bmp);

    _bmp = bmp;

    default_paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    default_paint.setStyle(Paint.Style.FILL);
    
    fnt_paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);

    fnt_paint.setStyle(Paint.Style.FILL);
    fnt_paint.setSubpixelText(true);
    fnt_paint.setTextSize(defkey.FONT_SIZE);
    fnt_paint.setStrokeWidth(defStroke);

    // Uses the same text size as fnt_paint so that effect layers line up with plain text.
    sfx_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    sfx_paint.setSubpixelText(true);
    sfx_paint.setStyle(Paint.Style.FILL);
    sfx_paint.setTextSize(defkey.FONT_SIZE);

    line_paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    line_paint.setStrokeWidth(defStroke);
    line_paint.setStyle(Paint.Style.STROKE);

    // Used for bitmap draws. The image color-filter setters tint through this paint.
    copy_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    
    loadFontInfo();
}

/**
 * Updates _bmp before the canvas switches targets, so that clear and clearA erase the bitmap now
 * being drawn to.
 */
@Override
public void setBitmap(Bitmap bmp) {
    _bmp = bmp;
    super.setBitmap(bmp);
}

/**
 * Unwinds all saved canvas state and makes every paint opaque.
 */
public void reset() {
    this.resetClip();
    this.setAlpha(255);
}

public Image getImage(float x, float y, float width, float height) {
    return Image.createImage(this, x, y, width, height);
}

public void scale2Screen(float rX1, float rY1) {
	this.scale(rX1, rY1);

    this.rX = 1 / rX1;
    this.rY = 1 / rY1;

    defStroke = this.rX;

    line_paint.setStrokeWidth(defStroke);
}

/**
 * Takes RGB and ORs in default_paint's current alpha. For example, alpha 128 and color 0x336699
 * give 0x80336699 on both paints.
 */
public void setColor(int color) {
	color=(color| (default_paint.getAlpha()<<24));
    default_paint.setColor(color);
    line_paint.setColor(color);
}

/**
 * Passes a full ARGB value unchanged, so the color's top byte replaces the alpha from setAlpha
 * until setAlpha runs again.
 */
public void setColorA(int color) {
    default_paint.setColor(color);
    line_paint.setColor(color);
}


/**
 * Clamps to 0..255, so 300 becomes 255 and -5 becomes 0. It applies the result to all five paints
 * and caches it in alpha. For example, 128 gives 0x80000000.
 */
public void setAlpha(int alpha) {
    if (alpha > 255) alpha = 255;
    if (alpha < 0) alpha = 0;

    default_paint.setAlpha(alpha);
    copy_paint.setAlpha(alpha);
    line_paint.setAlpha(alpha);

    fnt_paint.setAlpha(alpha);
    
    sfx_paint.setAlpha(alpha);
    this.alpha=alpha<<24;
}


public void setClip(float x, float y, float width, float height) {
    this.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
    
}

/**
 * Because restore is overridden here, each pass also pops the translation stack. orgX and orgY end
 * at the values the outermost save recorded.
 */
public void resetClip() {

    // unwinds every saved state until restore() underflows and throws
    try {
        while (true) {
            this.restore();
        }
    } catch (Exception e) {

    }

}

/**
 * Wraps save so that a later recoverClip can restore the clip and translation set up between the
 * two calls.
 */
public void reserveClip() {
    this.save();
}

public void recoverClip() {
    this.restore();
}
/**
 * Saves the current foreground and background codes. Each restoreFontColor needs a matching
 * earlier call, because Stack.pop on an empty stack throws EmptyStackException.
 */
public void saveFontColor()
{
	_fontColorStack.push(new _fntColor(this));
}
public void restoreFontColor()
{
	_fntColor fc=_fontColorStack.pop();
	// Re-applies through setFontColor, so the foreground alpha comes from default_paint as it is
	// now, not as it was at save time.
	fc.set(this);
}

/**
 * Changes the four-float clipRect from right/bottom to width/height for every caller. The RectF
 * overload is not overridden and still takes edges.
 */
@Override
public boolean clipRect(float left, float top, float width, float height) {
    return super.clipRect(left, top, left + width, top + height);
}


/**
 * SRC_ATOP keeps each image pixel's alpha and tints only the covered area, here with
 * half-transparent red.
 */
static PorterDuffColorFilter redFilter=
new PorterDuffColorFilter(0x80FD0000, PorterDuff.Mode.SRC_ATOP);
static PorterDuffColorFilter blackFilter=
new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
   
public void setRedImageColorFilter() {	
	copy_paint.setColorFilter(redFilter);
}

public void setBlackImageColorFilter() {	
	copy_paint.setColorFilter(blackFilter);
}
public void setImageColorFilter(int color) {	
	// Allocates a new filter on each call. The filter stays on copy_paint until
	// resetImageColorFilter.
	copy_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
}

public void resetImageColorFilter() {
	copy_paint.setColorFilter(null);
}

public void setBlurDrawFilter(float radius) {
    // Applies only to default_paint. Fills and drawImageDC are blurred, while images drawn through
    // copy_paint are not.
    BlurMaskFilter bmf = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
    default_paint.setMaskFilter(bmf);
}

public void setInnerBlurDrawFilter(float radius) {
    BlurMaskFilter bmf = new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER);
    default_paint.setMaskFilter(bmf);
}

public void resetBlurFilter() {
    default_paint.setMaskFilter(null);
}

/**
 * CLEAR makes default_paint draws erase to transparent, and SRC replaces destination pixels
 * together with their alpha. Either mode stays until resetMode.
 */
public void setClearMode() {
    default_paint.setXfermode(this.pdClear);
}

public void setReplaceMode() {
    default_paint.setXfermode(this.pdReplace);
}

public void resetMode() {
    default_paint.setXfermode(null);
}



/**
 * Anchors at x,y in canvas units without the rX undo that drawImage does. A nonzero offset first
 * draws the image's extracted alpha as a blurred dark copy, shifted right by abs(offset) and down
 * by the signed offset.
 */
public void drawShadow(Image img, float x, float y, float offset, int anchor) {
    
	// Returns without drawing when the bitmap is missing or recycled.
	if (img.bmp == null || img.bmp.isRecycled()) return;

    int color = default_paint.getColor();


    float width = img.width;
    float height = img.height;

    if ((anchor & RIGHT) == RIGHT) {
        x -= width;
    } else if ((anchor & HCENTER) == HCENTER) {
        x -= width/2;
    }


    if ((anchor & BOTTOM) == BOTTOM){
        y -= height;
    } else if ((anchor & VCENTER) == VCENTER) {
        y -= height/2;
    }
    
    if(offset != 0.0f)
    {
    	float tt = Math.abs(offset); 
    	this.setBlurDrawFilter(tt * 0.25f);
    	// Shadow alpha falls with distance. For example, offset 8 gives blur radius 2 and alpha
    	// 160/1.4, which truncates to 114.
    	this.default_paint.setARGB((int) (160.0f / (1.0f + 0.05f * tt)), 0, 0, 0);	    
    	this.rcParam.set(x + tt, y + offset, x + tt + width, y + offset + height);
	    this.drawBitmap(img.extractAlpha(), null, this.rcParam, this.default_paint);
    }
	this.rcParam.set(x, y, x + width, y + height);
    this.drawBitmap(img.bmp, null, rcParam, copy_paint);
    // Clears the blur unconditionally, including any blur the caller set before this call.
    this.resetBlurFilter();

    // Puts back the full ARGB color that was read at entry, undoing the setARGB above.
    this.default_paint.setColor(color);
}

/**
 * Cancels the scale2Screen scale for the draw by scaling by rX,rY, then converts position and size
 * to device units. For example, with rX 0.5, x 100 becomes 200 and width 40 becomes 80, which
 * covers the same area as before at device resolution.
 */
public void drawImage(Image image, float x, float y, int anchor) {
    if (image.bmp == null || image.bmp.isRecycled()) return;
    
    super.scale(rX, rY);

    x = x / rX;
    y = y / rY;
    float width = image.width / rX;
    float height = image.height / rY;


    if ((anchor & RIGHT) == RIGHT) {
        x -= width;
    } else if ((anchor & HCENTER) == HCENTER) {
        x -= width/2;
    }


    if ((anchor & BOTTOM) == BOTTOM){
        y -= height;
    } else if ((anchor & VCENTER) == VCENTER) {
        y -= height/2;
    }


    rcParam.set(x, y, x+width, y+height);
    this.drawBitmap(image.bmp, null, rcParam, copy_paint);

    // Undoes the temporary scale by inverse scaling rather than save/restore, so the net matrix
    // returns to what it was only up to float rounding.
    super.scale((float)1/rX, (float)1/rY);
}


/**
 * Same placement as drawImage, but it draws with default_paint. The fill alpha, blur and transfer
 * mode apply here instead of copy_paint's color filter.
 */
public void drawImageDC(Image image, float x, float y, int anchor) {
    if (image.bmp == null || image.bmp.isRecycled()) return;
    
    super.scale(rX, rY);

    x = x / rX;
    y = y / rY;
    float width = image.width / rX;
    float height = image.height / rY;


    if ((anchor & RIGHT) == RIGHT) {
        x -= width;
    } else if ((anchor & HCENTER) == HCENTER) {
        x -= width/2;
    }


    if ((anchor & BOTTOM) == BOTTOM){
        y -= height;
    } else if ((anchor & VCENTER) == VCENTER) {
        y -= height/2;
    }


    rcParam.set(x, y, x+width, y+height);
    this.drawBitmap(image.bmp, null, rcParam, default_paint);

    super.scale((float)1/rX, (float)1/rY);
}

public void drawImageGL(Image image, float x, float y, int anchor) {
	throw new RuntimeException("OpenGL drawing is not ready.");
}

public void drawImageGLRotate(Image image, float x, float y, float deg, float xp, float yp) {
	throw new RuntimeException("OpenGL drawing is not ready.");
}

/**
 * rad is a size multiplier. The method returns the scaled width in caller units, for example width
 * 40 and rad 1.5 give 60. It returns 0 when the bitmap is missing.
 */
public float drawImageR(Image image, float x, float y, float rad, int anchor) {
    if (image.bmp == null || image.bmp.isRecycled()) return 0;

    super.scale(rX, rY);

    x = x/rX;
    y = y/rY;

    float width = image.width * rad /rX;
    float height = image.height * rad /rY;

    if ((anchor & RIGHT) == RIGHT) {
        x -= width;
    } else if ((anchor & HCENTER) == HCENTER) {
        x -= width/2;
    }

    if ((anchor & BOTTOM) == BOTTOM){
        y -= height;
    } else if ((anchor & VCENTER) == VCENTER) {
        y -= height/2;
    }

    this.rcParam.set(x, y, x + width, y + height);
    this.drawBitmap(image.bmp, null, rcParam, copy_paint);
    super.scale((float)1/rX, (float)1/rY);


    return image.width * rad;//fixed width for draw
}

/**
 * Copies the w by h source region at ix,iy to x,y in current canvas units, without the rX
 * adjustment. It allocates two rectangles on each call.
 */
public void drawClippedImageAt(Image image, int x, int y, int ix, int iy, int w, int h) {

    if (image.bmp == null || image.bmp.isRecycled()) return;

    this.drawBitmap(image.bmp, new Rect(ix, iy, ix + w, iy + h), new RectF(x, y, x + w, y + h), copy_paint);
}

/**
 * rad is a fraction of half the image's shorter side. For example, a 40 by 60 image with rad 1
 * clips to a circle of radius 20 centered on the placed image.
 */
public void drawImageCircle(Image image, float x, float y, float rad, int anchor)
{
    if (image.bmp == null || image.bmp.isRecycled()) return;

    super.scale(rX, rY);
    
    x = x / rX;
    y = y / rY;
    float width = image.width / rX;
    float height = image.height / rY;

    if ((anchor & RIGHT) == RIGHT) {
        x -= width;
    } else if ((anchor & HCENTER) == HCENTER) {
        x -= width / 2;
    }

    if ((anchor & BOTTOM) == BOTTOM){
        y -= height;
    } else if ((anchor & VCENTER) == VCENTER) {
        y -= height / 2;
    }

    rcParam.set(x, y, x + width, y + height);
    
    float _r = Math.min(image.width, image.height) / 2.0f;
    rad *= _r;

    // The overridden save/restore pair confines the circular clip to this draw and also keeps the
    // translation stack balanced.
    this.save();
    Path path = new Path();

    // The radius is in caller units, so it is divided by rX and rY to match the device-unit
    // rectangle.
    path.addOval(new RectF(x + width / 2 - rad / rX, y + height / 2 - rad / rY, x + width / 2 + rad / rX, y + height / 2 + rad / rY), Path.Direction.CCW);
    this.clipPath(path);
    
    this.drawBitmap(image.bmp, null, rcParam, copy_paint);

    this.restore();
    
    super.scale((float)1/rX, (float)1/rY);
}

/**
 * Re-measures the font only when the size changes, because loadFontInfo measures text each time it
 * runs.
 */
public void setFontSize(float f){
	if( lastFontSize!=f)
	{
	    fnt_paint.setTextSize(f);
	    sfx_paint.setTextSize(f);
	    loadFontInfo();	    
	}
	lastFontSize=f;
}
public float getFontSize() {
    return fnt_paint.getTextSize();
}

public void setFontColor(int fgColor,int bgColor)
{
	setFontFgColor(fgColor);
	setFontBgColor(bgColor);
}
public int getFontFgColor() { return nfntColor;}
/**
 * Stores RGB only. The paint's alpha comes from default_paint, not from the alpha field.
 */
public void setFontFgColor(int fcolor) {

    fnt_paint.setColor(fcolor|(default_paint.getAlpha()<<24));
    nfntColor=fcolor;
}
public int getFontBgColor() { return nfntBgColor;}
/**
 * Changes no paint. drawString reads this value to choose an effect.
 */
public void setFontBgColor(int bcolor) {
    nfntBgColor=bcolor;
}
/**
 * Averages the widths of ten-character samples, with integer truncation. FNT_ASCENT is negative
 * because ascent lies above the baseline. For example, ascent -18.6 and descent 4.9 give
 * FNT_HEIGHT 23 and FNT_ASCENT -18.
 */
public void loadFontInfo(){
	String szBogus="가나다라마바사아자차";
	HANFONT_WIDTH=(int) (fnt_paint.measureText(szBogus)) / (szBogus.length()) ;
	FNT_HEIGHT=(int) (-fnt_paint.ascent()+fnt_paint.descent());
	FNT_ASCENT=(int) (fnt_paint.ascent());
	szBogus="ABCDEFGHIJ";
	ENGFONT_WIDTH=(int) (fnt_paint.measureText(szBogus)) / (szBogus.length()) ;
	
}

/**
 * Reuses a one-character buffer to avoid allocating a string per call.
 */
public float getCharPixelLength(char c) {
	_szChar[0]=c;
	return (fnt_paint.measureText(_szChar, 0, 1));
}

public float getStringPixelLength(String text) {
    return (fnt_paint.measureText(text));
}
public void drawChar(char c,float x, float y, int anchor)
{
    drawString(c + "", x, y, anchor);
}
/**
 * x,y mark the top-left of the text box by default. Other anchors shift by the measured width and
 * by FNT_HEIGHT. The method returns that width, or 0 for LEFT_TOP or empty text.
 */
public float drawString(String text, float x, float y, int anchor)
{
    if (text == null || text.length() == 0) {
        return 0;
    }

    float width  = 0;

    // Subtracting the negative ascent moves y to the baseline. For example, y 10 with FNT_ASCENT
    // -18 draws at baseline 28.
    y -= FNT_ASCENT;

    if (anchor != LEFT_TOP) {
        width = fnt_paint.measureText(text); {
            if ((anchor & RIGHT) == RIGHT) {
                x -= width;
            } else if ((anchor & HCENTER) == HCENTER) {
                x -= width/2;
            }

            if ((anchor & BOTTOM) == BOTTOM) {
                y -= FNT_HEIGHT;
            } else if ((anchor & VCENTER) == VCENTER) {
                // Integer halving, so with FNT_HEIGHT 23 a VCENTER anchor moves y up by 11.
                y -= FNT_HEIGHT / 2;
            }
        }
    }
    switch (nfntBgColor) {
        // Draws a light copy one device pixel down-right and a dark copy one pixel up-left, then
        // the text opaque on top. The explicit colors override the paint alpha from setAlpha.
        case FNTBG_SCAR:
            {
                sfx_paint.setStrokeWidth(1);
                sfx_paint.setStyle(Paint.Style.FILL);

                sfx_paint.setColor(0x50ffffff);
                this.drawText(text, x + rX, y + rY, sfx_paint);
                sfx_paint.setColor(0xA0000000);
                this.drawText(text, x - rX, y - rY, sfx_paint);

                sfx_paint.setColor(nfntColor | 0xFF000000);
                this.drawText(text, x, y, sfx_paint);
            } 
            break;
        case FNTBG_DEEPSCAR:
            {
                sfx_paint.setStrokeWidth(1);
                // FILL_AND_STROKE thickens only the two shadow copies. The top copy is drawn with
                // plain fill.
                sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);

                sfx_paint.setColor(0x50ffffff);
                this.drawText(text, x + rX, y + rY, sfx_paint);
                sfx_paint.setColor(0xA0000000);
                this.drawText(text, x - rX, y - rY, sfx_paint);

                sfx_paint.setStyle(Paint.Style.FILL);

                sfx_paint.setColor(nfntColor | 0xFF000000);
                this.drawText(text, x, y, sfx_paint);
            } 
            break;
        case FNTBG_DECOSTYLE:
            {
                // Strokes the text in black at the current alpha, then fills it with fnt_paint on
                // top, which leaves an outline.
                sfx_paint.setColor(alpha);
                sfx_paint.setStrokeWidth(1);
                sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.drawText(text, x, y, sfx_paint);
                this.drawText(text, x, y, fnt_paint);
            } 
            break;
        case FNTBG_TRANSPARENT:
            this.drawText(text, x, y, fnt_paint);
            break;
        case FNTBG_BOLD:
            // A one-unit stroke added to the fill thickens the glyphs, drawn opaque in the
            // foreground color.
            sfx_paint.setStrokeWidth(1);
            sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            sfx_paint.setColor(nfntColor|0xFF000000);
            this.drawText(text, x, y, sfx_paint);
	        break;
        case FNTBG_DISABLED:
            {
                // Style is not set here, so it keeps whatever the previous branch left. A gray
                // copy sits over a faint highlight one unit lower.
                sfx_paint.setStrokeWidth(0);
                sfx_paint.setColor(0x50ffffff);
                this.drawText(text, x, y + rY, sfx_paint);
                sfx_paint.setColor(0x80404040);
                this.drawText(text, x, y, sfx_paint);
            }
            break;
        case FNTBG_FLOAT:
            {
                sfx_paint.setStrokeWidth(1);
                sfx_paint.setStyle(Paint.Style.FILL);
                // The shadow color is the alpha field alone, which is black at the current alpha.
                // The shadow is cleared after the draw so that later branches do not inherit it.
                sfx_paint.setShadowLayer(2, 2, 2, alpha);
                sfx_paint.setColor(nfntColor | alpha);
                this.drawText(text, x, y, sfx_paint);
                sfx_paint.clearShadowLayer();
            }
            break;
        case FNTBG_ITALIC:
            // A negative skew leans the glyphs right. The skew is reset afterwards because
            // sfx_paint is shared.
            sfx_paint.setTextSkewX(-0.25f);
            sfx_paint.setColor(nfntColor | alpha);
            this.drawText(text, x, y, sfx_paint);
            sfx_paint.setTextSkewX(0);
            break;

        default:
            this.drawText(text, x, y, fnt_paint);
            break;
    }
    return width;
}
/**
 * Erases the whole bitmap directly, ignoring clip and matrix. clear forces opaque, clearA() gives
 * transparent, and clearA(color) uses the ARGB value as given.
 */
public void clear(int color) {
    _bmp.eraseColor(0xff000000 | color);
}

public void clearA() {
    _bmp.eraseColor(0x00000000);
}

public void clearA(int color) {
    _bmp.eraseColor(color);
}

/**
 * Outline in the width/height form. Canvas's five-argument drawRect takes edges.
 */
public void drawRect(float x, float y, float width, float height) {
    this.drawRect(x, y, x + width, y + height, line_paint);
}

public void fillRect(float x, float y, float width, float height) {
    this.drawRect(x, y, x + width, y + height, default_paint);
}

public void drawArc(float x, float y, float r){
    this.rc.set(x - r, y - r, x + r, y + r);
    this.drawArc(rc, 0, 360, true, line_paint);
}

/**
 * With useCenter true, a partial sweep also strokes the two radii, so the result is a wedge
 * outline.
 */
public void drawArc(float x, float y, float width, float height, int startAngle, int sweepAngle) {
    this.rc.set(x, y, x + width, y + height);

    this.drawArc(rc, startAngle, sweepAngle, true, line_paint);
}

public void fillArc(float x, float y, float width, float height, int startAngle, int sweepAngle) {
    this.rc.set(x, y, x + width, y + height);

    this.drawArc(rc, startAngle, sweepAngle, true, default_paint);
}

public void fillArc(float x, float y, float r) {
    this.rc.set(x - r, y - r, x + r, y + r);

    this.drawArc(rc, 0, 360, true, default_paint);
}

/**
 * Fills a pie wedge of an ellipse centered at x,y with horizontal radius rad and vertical radius
 * rad2.
 */
public void fillArcA(float x, float y, float rad, float rad2, int startAngle, int sweepAngle) {
    this.rc.set(x - rad, y - rad2, x + rad, y + rad2);

    this.drawArc(rc, startAngle, sweepAngle, true, this.default_paint);
}

/**
 * Fills a triangle with default_paint, which is FILL unless fillColorRect or setStyle changed it.
 */
public void drawPoly(float x1, float y1, float x2, float y2, float x3, float y3) {

    Path path = new Path();
    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x3, y3);
    path.lineTo(x1, y1);

    this.drawPath(path, default_paint);
}


public void setPixel(int x, int y) {
    this.drawPoint(x, y, line_paint);
}

/**
 * For example, equal endpoints (5,0)-(5,0) become (5,0)-(6,1).
 */
public void drawLine(float x1, float y1, float x2, float y2) {
	// stretch zero-length axes by one pixel so straight lines stay visible
 	if(x1==x2)
 		y2+=1.0f;    		
    
    if(y1==y2)
    	x2+=1.0f;
    
    this.drawLine(x1, y1, x2, y2, line_paint);
}

public void drawLineGL(float x1, float y1, float x2, float y2) {
	throw new RuntimeException("OpenGL drawing is not ready.");
}

public void drawRoundRect(float x, float y, float width, float height) {
    this.rc.set(x, y, x + width, y + height);

    this.drawRoundRect(rc, 3, 3, line_paint);
}

public void drawRoundRect(float x, float y, float width, float height, float cornerWidth, float cornerHeight) {
    this.rc.set(x, y, x + width, y + height);
    this.drawRoundRect(rc, cornerWidth, cornerHeight, line_paint);
}

public void drawRoundRect(int x, int y, int width, int height, int cornerWidth, int cornerHeight) {
    this.rc.set(x, y, x + width, y + height);
    this.drawRoundRect(rc, cornerWidth, cornerHeight, line_paint);
}

public void drawRectGL(float x, float y, float width, float height) {
	throw new RuntimeException("OpenGL drawing is not ready.");
}
public void fillRectGL(float x, float y, float width, float height) {
	throw new RuntimeException("OpenGL drawing is not ready.");
}

public void fillRoundRect(float x, float y, float width, float height) {
    this.rc.set(x, y, x + width, y + height);
    this.drawRoundRect(rc, 3, 3, default_paint);
}

public void fillRoundRect(RectF rect, int cornerWidth, int cornerHeight) {
    this.drawRoundRect(rect, cornerWidth, cornerHeight, default_paint);
}

public void fillRoundRect(float x, float y, float width, float height, float cornerWidth, float cornerHeight) {
    this.rc.set(x, y, x + width, y + height);
    this.drawRoundRect(rc, cornerWidth, cornerHeight, default_paint);
}


/**
 * rgb is used as full ARGB, so a value with a zero top byte draws nothing visible. Afterwards the
 * paint keeps rgb's RGB and FILL style, with alpha reset to 255.
 */
public void fillColorRect(float x, float y, float width, float height, int rgb) {
    this.default_paint.setColor(rgb);
    this.default_paint.setStyle(Paint.Style.FILL);
    this.drawRect(x, y, x + width, y + height, default_paint);


    this.default_paint.setAlpha(0xFF);
}

public void fillColorRoundRect(float x, float y, float width, float height, int rgb) {
    this.default_paint.setColor(rgb);
    this.default_paint.setStyle(Paint.Style.FILL);
    this.rc.set(x, y, x + width, y + height);

    // Uses a fixed corner radius of 12, and like fillColorRect resets only the alpha afterwards.
    this.drawRoundRect(rc, 12, 12, default_paint);

    this.default_paint.setAlpha(0xff);
}


/**
 * Frames sit side by side in one row, each cw wide.
 */
public void drawSubFrame(Image image, int index, int dstX, int dstY, int cw, int ch) {
    // Frame index 3 with cw 32 starts at source x 96. The frame is then placed top-left through
    // drawImage.
    image = Image.createImage(image, index * cw, 0, cw, ch);

    this.drawImage(image, dstX, dstY, LEFT_TOP);
}

/**
 * Draws on g, not on this. Row alpha ramps with height: with height 4 and v true the rows get 255,
 * 192, 128, 64, and with v false they get 0, 63, 127, 191.
 */
public void doEdge(Graphics g, int x, int y, int width, int height, boolean v) {

    g.setColor(0xffffff);
    int i, c;

    for (i = 0; i < height; i++) {
        c = v?(255 - i * 255 / height):(i * 255 / height);

        g.setAlpha(c);

        g.drawLine(x, y + i, x + width, y + i);
    };

    g.setAlpha(0xff);
}

/**
 * Cached stops and drawable for fillTitleRect. The cache is rebuilt when the middle stop, rgb with
 * the current alpha, changes.
 */
int[] ftR = new int[3];
GradientDrawable gdftR=null;
/**
 * Vertical three-stop gradient with the darker stop at the bottom, the base in the middle and the
 * lighter stop at the top. For example, rgb 0x804020 gives 0x402010 and 0xC0A090 for the outer
 * stops. Bounds extend one unit past width and height.
 */
public void fillTitleRect(float x, float y, float width, float height, int rgb) {
    if (this.gdftR == null || this.ftR[1] != (this.alpha | rgb)) {
        this.ftR[0] = (this.getRGB(50, 0x000000, rgb)) | this.alpha;
        this.ftR[1] = rgb | this.alpha;
        this.ftR[2] = (this.getRGB(50, 0xffffff, rgb)) | this.alpha;

        this.gdftR= new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, this.ftR);
        this.gdftR.setCornerRadius(5);
        this.gdftR.setDither(true);
    }
    this.gdftR.setBounds((int)x, (int)y, (int)(x + width + 1), (int)(y + height + 1));
    this.gdftR.draw(this);
}

/**
 * Linear blend of RGB channels, with percent clamped to 0..100, where 0 gives fromColor and 100
 * gives toColor. Alpha is dropped, and integer division truncates toward zero.
 */
static public int getRGB(int percent, int fromColor, int toColor) {
	if ( percent < 0 )
		percent = 0;
	if ( percent > 100 )
		percent = 100;

    int ar,ag,ab;
    ar = ((fromColor & 0xff0000) >> 16);
    ag = ((fromColor & 0x00ff00) >> 8);
    ab = (fromColor & 0x0000ff);    
	ar += (((toColor & 0xff0000) >> 16) - ar)*percent/100;
	ag += (((toColor & 0x00ff00) >> 8) - ag)*percent/100;
	ab += (((toColor & 0x0000ff)) - ab)*percent/100;
    int cr = ((ar & 0x000000ff)) << 16;
    cr |= ((ag & 0x000000ff)) << 8;
    cr |= ((ab & 0x000000ff));

    return cr & 0xffffff;
}

/**
 * Unclamped variant that blends by percent/max. max 0 throws ArithmeticException.
 */
static public int getRGB2(int percent, int max, int fromColor, int toColor) {
	int ar,ag,ab;
	ar = ((fromColor & 0xff0000) >> 16);
	ag = ((fromColor & 0x00ff00) >> 8);
	ab = (fromColor & 0x0000ff);
	ar += (((toColor & 0xff0000) >> 16) - ar)*percent/max;
	ag += (((toColor & 0x00ff00) >> 8) - ag)*percent/max;
	ab += (((toColor & 0x0000ff)) - ab)*percent/max;

	int cr = ((ar & 0x000000ff)) << 16;
	cr |= ((ag & 0x000000ff)) << 8;
	cr |= ((ab & 0x000000ff));

    return cr & 0xffffff;
}

static public int getFlowRGB(int f, int t) {
    // 32 ms steps taken modulo 32 give a triangle wave that repeats about every 1024 ms.
    int p = (int) Math.abs(((SystemClock.uptimeMillis() >> 5) & 0x1f) - 16); // 0~16
    return getRGB2(p, 16, f, t);
}

/**
 * Draws on g. Each level adds 32 alpha, so level 4 gives 128, and level 8 or higher clamps to 255.
 */
public void whitenRect(Graphics g, int x, int y, int w, int h, int level) {
	g.setColor(0xffffff);
	g.setAlpha(level*32);
	g.fillRect(x, y, w, h);
	g.setAlpha(0xff);
}

/**
 * Radial gradient whose radius is half the diagonal, for example 50 for 60 by 80. f fills most of
 * the area and t appears toward the corners. It allocates a drawable on each call.
 */
public void drawGradientRect(float x, float y, float width, float height, int f, int t) {
    int color[] = {f, f, f, t};

    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, color);
    gd.setShape(GradientDrawable.RECTANGLE);
    gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    gd.setGradientRadius((float) Math.sqrt(width * width / 4 + height * height / 4));
    gd.setBounds((int) x, (int) y, (int) (x + width + 1), (int) (y + height + 1));
    gd.draw(this);

}

public void drawGradientOval(float x, float y, float width, float height, int f, int t) {

    int color[] = {f, t, f, t};

    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, color);
    gd.setShape(GradientDrawable.OVAL);
    gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    gd.setGradientRadius((float) Math.sqrt(width * width / 4 + height * height / 4));
    gd.setBounds((int) x, (int) y, (int) (x + width + 1), (int) (y + height + 1));
    gd.draw(this);
}

/**
 * The gradient runs top to bottom, from the first color argument to the second.
 */
public void drawGradientHLine(float x, float y, float width, float height, int t, int f) {
    int color[] = {t, f};

    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
    gd.setBounds((int) x, (int) y, (int) (x + width + 1), (int) (y + height + 1));
    gd.draw(this);
}

/**
 * The gradient runs left to right from f to t.
 */
public void drawGradientVLine(float x, float y, float width, float height, int f, int t) {
    int color[] = {f, t};

    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, color);
    gd.setBounds((int) x, (int) y, (int) (x + width + 1), (int) (y + height + 1));
    gd.draw(this);
}

/**
 * Built lazily once and shared by all instances. Their radius comes from defStroke at first use,
 * and later scale2Screen calls do not change it.
 */
private static BlurMaskFilter pdblur, pbblur;
RectF brc = new RectF();

/**
 * Strokes the box edges four device pixels wide with a blur, clipped to the box so that only the
 * inward half shows as a glow. It leaves line_paint's color at cr.
 */
public void drawFocusedBox(float x, float y, float width, float height, int cr) {

    if (pdblur == null) {
        pdblur = new BlurMaskFilter(defStroke * 3, BlurMaskFilter.Blur.NORMAL);
    }

    this.reserveClip();

    this.brc.set(x, y, x + width, y + height);
    this.clipRect(this.brc);
    
    this.line_paint.setColor(cr);
    
    this.line_paint.setAlpha(0xff);

    this.line_paint.setStrokeWidth(defStroke * 4);
    this.line_paint.setMaskFilter(pdblur);
    // These calls use Canvas's drawLine with a paint, so the one-pixel stretch of the
    // four-argument overload does not apply.
    drawLine(x, y, x + width, y, line_paint);
    drawLine(x + width, y, x + width, y + height, line_paint);
    drawLine(x + width, y + height, x, y + height, line_paint);
    drawLine(x, y + height, x, y, line_paint);
    this.line_paint.setMaskFilter(null);

    this.line_paint.setStrokeWidth(defStroke);

    this.recoverClip();

}

/**
 * Same clipped-edge technique in opaque black, two device pixels wide, which darkens the inner
 * border.
 */
public void drawBlurRect(float x, float y, float width, float height) {

    if (pbblur == null) {
        pbblur = new BlurMaskFilter(defStroke, BlurMaskFilter.Blur.NORMAL);
    }

    this.reserveClip();

    this.brc.set(x, y, x + width, y + height);
    this.clipRect(this.brc);
	
    this.line_paint.setColor(0x000000);
    
    this.line_paint.setAlpha(0xff);
    this.line_paint.setStrokeWidth(defStroke * 2);
    
    this.line_paint.setMaskFilter(pbblur);
    this.line_paint.setStyle(Paint.Style.STROKE);
    
    drawLine(x, y, x + width, y, line_paint);
    drawLine(x + width, y, x + width, y + height, line_paint);
    drawLine(x + width, y + height, x, y + height, line_paint);
    drawLine(x, y + height, x, y, line_paint);
    
    this.line_paint.setMaskFilter(null);
    
    this.line_paint.setStrokeWidth(defStroke);

    this.recoverClip();

}

/**
 * Builds a closed triangle with its point at the origin, extending 6 units right and 3 up and
 * down.
 */
public Path makePathDash() {
    Path p = new Path();
    p.moveTo(0, 0);
    p.lineTo(6, -3);
    p.lineTo(6, 3);
    p.lineTo(0, 0);
    return p;
}

/**
 * Three units on, three units off, with the pattern started 2 units in.
 */
private static DashPathEffect _pe = new DashPathEffect(new float[]{3, 3}, 2);

/**
 * The effect persists on line_paint for all later strokes until this is called with false.
 */
public void setDotLine(boolean b) {
    line_paint.setPathEffect(b?_pe:null);
}

/**
 * Clears the path effect afterwards, including one set earlier by setDotLine.
 */
public void drawDotLine(float x1, float y1, float x2, float y2) {
    line_paint.setPathEffect(_pe);
    drawLine(x1, y1, x2, y2);
    line_paint.setPathEffect(null);
}

int phase = 0;

/**
 * Insets the box by 3 on each side and strokes it 4 units wide. Its color cycles from fcolor to
 * tcolor in 16 steps of 32 ms. line_paint is left at width 1 with that color.
 */
public void drawRectFlow(int x, int y, int w, int h, int fcolor, int tcolor) {
    x += 3;
    y += 3;
    w -= 6;
    h -= 6;

    Path p = new Path();
    p.moveTo(x, y);
    p.lineTo(x + w, y);
    p.lineTo(x + w, y + h);
    p.lineTo(x, y + h);
    p.lineTo(x, y);
    p.close();

    int c = getRGB2((int) (Math.abs((SystemClock.uptimeMillis() >> 5)) & 0xf), 15, fcolor, tcolor) | (0xff000000);

    this.line_paint.setStrokeWidth(4);
    
    this.line_paint.setColor(c);
    this.drawPath(p, line_paint);

    line_paint.setPathEffect(null);
    line_paint.setStrokeWidth(1);
    phase += 1;
}
/**
 * Indexed by heroNo in drawFlag. An index outside 0..7 throws ArrayIndexOutOfBoundsException.
 */
int _rgbHeroFlag[]={
	    0xbf0000,
	    0x00bf00,
	    0x0000BF,
	    0xbfbf00,
	    0xff961b,
	    0xbf00bf,
	    0xbfbfbf, 
	    0x4f4f4f
	};
/**
 * Draws w one-unit vertical lines, each darkened by a moving triangle wave, and raises or lowers
 * alternate half-cycles by one unit. bFlip true runs from x rightward, and false runs from x+w
 * down to x+1.
 */
public void drawFlag(int x, int y, int w, int h, int heroNo, boolean bFlip) {
	int color = _rgbHeroFlag[heroNo];
	
	int r=(color&0xff0000)>>16;
	int g=(color&0x00ff00)>>8;
	int b=(color&0x0000ff);
	int full=32;
	int t=(16-Math.abs((int)SystemClock.uptimeMillis() >>4 & 15)); // 1~16
	for(int i=0;i<w;i++) {
		t=(t&15);
		// For example, t 3 gives ty 3 and shift 1, while t 12 gives ty 4 and shift 0.
		int ty=(t&8)==0?t:(16-t);//0~8
		int y1=(t&8)==0?1:0;
		// Darkens each channel by ty/32, so the wave peak at 8 removes a quarter.
		int c=(r-r*ty/full)<<16;
		c|=(g-g*ty/full)<<8;
		c|=(b-b*ty/full);
		this.setColor(c);
		t++;
		if(bFlip) {
			drawLine(x + i, y1 + y, x + i, y1 + y + h);
		} else {
			drawLine(x+w-i, y1 + y, x+w-i, y1 + y + h);
		}
	}
}

/**
 * Each column's color swings between tcolor (p 0) and fcolor (p 8), shifted one phase per column
 * and moving every 32 ms. The alpha comes from default_paint through setColor.
 */
public void drawHFlow(float x, float y, float w, float h, int fcolor, int tcolor) {
    int r1, g1, b1, r2, g2, b2;
    r1 = (tcolor & 0xff0000) >> 16;
    g1 = (tcolor & 0xff00) >> 8;
    b1 = (tcolor & 0xff);

    r2 = (fcolor & 0xff0000) >> 16;
    g2 = (fcolor & 0xff00) >> 8;
    b2 = (fcolor & 0xff);

    int spd = 16 - Math.abs((int) SystemClock.uptimeMillis() >> 5 & 0xf);
    for(float t = 0; t < w; t++) {
	    spd &= 0xf;
	    int p = (spd & 8) == 0 ? spd : 16 - spd; // 0~8

    	// The shift by 3 divides by 8, so p 4 gives the channel midpoint.
    	int r = ((r2 - r1) * p >> 3) + r1;
	    int g = ((g2 - g1) * p >> 3) + g1;
	    int b = ((b2 - b1) * p >> 3) + b1;

        setColor(b | (r << 16 | g << 8));
        spd++;

        drawLine(x + t, y, x + t, y + h);
    };
}

public void drawVFlow(int x, int y, int w, int h, int fcolor, int tcolor) {
    int r1, g1, b1, r2, g2, b2;
    r1 = (tcolor & 0xff0000) >> 16;
    g1 = (tcolor & 0xff00) >> 8;
    b1 = (tcolor & 0xff);

    r2 = (fcolor & 0xff0000) >> 16;
    g2 = (fcolor & 0xff00) >> 8;
    b2 = (fcolor & 0xff);

    int spd = 16 - Math.abs((int) SystemClock.uptimeMillis() >> 5 & 0xf);
    // A negative height is normalized by moving y to the top edge before drawing rows.
    if(h<0) {
    	y+=h;
    	h=-h;
    }
    
    for(int t = 0; t < h; t++) {
	    spd &= 0xf;
	    int p = (spd & 8) == 0 ? spd : 16 - spd; // 0~8

    	int r = ((r2 - r1) * p >> 3) + r1;
	    int g = ((g2 - g1) * p >> 3) + g1;
	    int b = ((b2 - b1) * p >> 3) + b1;

        setColor(b | (r << 16 | g << 8));
        spd++;
        drawLine(x, y + t, x + w, y + t);
    };
}

public void drawArcFlow(int x, int y, int w, int h, int fcolor, int tcolor) {
    // Advances one 45-degree step every 64 ms, so the eight wedges rotate as a ring.
    int spd = ((int) SystemClock.uptimeMillis() >> 6 & 0x3f) * 45;
    int r1, g1, b1, r2, g2, b2;
    r1 = (fcolor & 0xff0000) >> 16;
    g1 = (fcolor & 0xff00) >> 8;
    b1 = (fcolor & 0xff);
    r2 = (tcolor & 0xff0000) >> 16;
    g2 = (tcolor & 0xff00) >> 8;
    b2 = (tcolor & 0xff);

    for(int i = 0; i < 8; i++) {
        // Each channel stays between its two endpoints within 0..255, so adding the shifted parts
        // equals ORing them. Wedge i is i/8 of the way from fcolor to tcolor.
        int r = ((r2 - r1) * i / 8 + r1) << 16;
        int g = ((g2 - g1) * i / 8 + g1) << 8;
        int b = ((b2 - b1) * i / 8 + b1);
        this.setColor(r + g + b);
        // With spd 90 and i 0 the wedge starts at 270 degrees. All start angles fall on multiples
        // of 45 between 45 and 360.
        this.fillArc(x, y, w, h, 360 - Math.abs((spd + i * 45) % 360), 45);
    }
    
}

/**
 * Delegates to getImage on gg, not on this.
 */
public Image pause(Graphics gg, int x, int y, int w, int h) {
    return gg.getImage(x, y, w, h);
}

/**
 * Left-pads with zeros to length l. For example, 7 with l 3 gives "007", and a string already l or
 * longer is returned unchanged.
 */
public static String FLString(int n, int l) {
    String str = Integer.toString(n);
    int len = str.length();

    if (len < l) {
        for (int i = 0; i < l - len; i++)str = "0"+str;
    }

    return str;
}

/**
 * Inner snapshot of the foreground RGB and background code. Reapplying it goes through
 * setFontColor so that fnt_paint is rebuilt.
 */
class _fntColor	{
	int fg, bg;
	_fntColor(Graphics g)
	{
		fg=g.nfntColor;
		bg=g.nfntBgColor;
	}
	void set(Graphics g)
	{
		g.setFontColor(fg, bg);
	}
}

/**
 * orgX and orgY add the raw offsets passed in, without applying any scale.
 */
@Override
public void translate(float dx, float dy) {
    this.orgX += dx;
    this.orgY += dy;

    super.translate(dx, dy);
}

/**
 * The saved origin is popped before the canvas restore. When the stack is empty only the canvas
 * restore runs, and it may throw.
 */
@Override
public void restore() {
    if(!_translateStack.empty()) {
        PointF point = _translateStack.pop();
        orgX = point.x;
        orgY = point.y;
    }
    super.restore();
}

/**
 * Holds one origin for each call of this class's save.
 */
Stack<PointF> _translateStack = new Stack<>();

@Override
public int save() {
    _translateStack.push(new PointF(orgX, orgY));
    return super.save();
}
}
