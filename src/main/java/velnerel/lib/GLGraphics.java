/*
 * Draws images, rectangles and lines through the OpenGL ES 1.x fixed-function pipeline, on top of
 * a canvas-based Graphics that still tracks paint, origin and clip. The GL context and texture
 * bookkeeping are static: setGL10 must run before any drawing, getTextureID records every texture
 * name it creates, and the release methods delete them. Each Image gets its texture lazily on its
 * first draw through addTexture; bitmaps whose sides are not powers of two sit in a larger
 * power-of-two texture, and mmX/mmY record how much of it they fill. Positions are scaled by
 * tRX/tRY and flipped against the static height, because GL's y axis points up. Clip changes made
 * through Graphics are mirrored into the GL scissor box by updateScissor.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GLGraphics extends Graphics {
	public final static int FNTBG_TRANSPARENT = -1; 		//투명한 FNT배경을 택하는 값
	public final static int FNTBG_DECOSTYLE = -2;
	public final static int FNTBG_DISABLED = -3;
	public final static int FNTBG_SCAR = -4;
	public final static int FNTBG_BOLD = -5;
	public final static int FNTBG_DEEPSCAR = -6;
	public final static int FNTBG_FLOAT = -7;
	/**
	 * Shared by every instance. It is set only by setGL10, and almost every method dereferences it
	 * without a null check.
	 */
	public static GL10 gl;
	public static GL11 gl11;
	public static GL11ExtensionPack glEP;
	public float rX = 1.f;
	public float rY = 1.f;
	/**
	 * Screen scale factors applied to every GL draw. They are set by scale2Screen and default to
	 * 1, which means no scaling.
	 */
	public float tRX = 1.f;
	public float tRY = 1.f;
	static int width,height;
	/**
	 * Scratch rectangle reused by updateScissor. It holds the current clip mapped to screen
	 * pixels.
	 */
	RectF rcMatClip;
	/**
	 * Every texture name handed out by getTextureID, so releaseAllTexture can delete them all at
	 * once.
	 */
	static Vector<Integer> bufferTextureIDs = new Vector<Integer>();
	static int[] s_textures = new int[1];
	static Bitmap bmp;
	/**
	 * Crop rectangle reused by updateCanvas, in the form left, bottom, width, negative height.
	 */
	static int[] uc_mTextureIV = {0,0,0,0};
	int[] mGLDTextureIV = {0,0,0,0};
	static int nMainTexture;
	/**
	 * Wraps the given back buffer and also stores it in the static bmp. The clip rectangle starts
	 * from the canvas's initial clip bounds.
	 */
	public GLGraphics(Bitmap bbuffer) {
		super(bbuffer);
		bmp = bbuffer;
		rcMatClip = new RectF(getClipBounds());
	}
	/**
	 * Creates the texture named by nMainTexture for the back-buffer bitmap; updateCanvas later
	 * redraws from it. It does nothing until setGL10 has supplied a context.
	 */
	public static void setTextureBuffer(Bitmap bmp)
	{
		if(gl == null)
			return;
		nMainTexture = getTextureID();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, nMainTexture);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D,
				   GL11.GL_TEXTURE_MIN_FILTER,
				   GL11.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				   GL10.GL_TEXTURE_MAG_FILTER,
				   GL10.GL_LINEAR);
		// GL ES 1.x textures need power-of-two sides. A 300 by 200 bitmap gets a 512 by 256
		// texture with no data, and its pixels are then copied into the lower corner.
		int pw = _getPower(bmp.getWidth()), 
	          h2 = _getPower(bmp.getHeight());
	    if(pw == bmp.getWidth() && h2 == bmp.getHeight())
	    {
	    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	    }
	    else

	    {
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bmp), _getPower(bmp.getWidth()),
					_getPower(bmp.getHeight()), 0, GLUtils.getInternalFormat(bmp), GLUtils.getType(bmp), null);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
	    }
		GLGraphics.bmp = bmp;
	}
	/**
	 * On the first call the context gets its fixed state: identity modelview, texturing with
	 * REPLACE, and no lighting or depth test. Later calls only clear the screen before the new
	 * context is stored. The casts require the context to implement GL11 and GL11ExtensionPack.
	 */
	public static void setGL10(GL10 gl_) {
	    if(gl==null)
	    {
	    	gl = gl_;
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        gl.glClearColor(0, 0, 0, 0);
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST );
	        gl.glDisable(GL10.GL_LIGHTING);
	        gl.glDisable(GL10.GL_DEPTH_TEST);
	    }
	    else
	    	clearGL();
	    // Sets unpack alignment to 1, so bitmap rows of any byte width upload without padding
	    // being assumed.
	    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	    gl = gl_;
	    gl11 = (GL11)gl_;
	    glEP = (GL11ExtensionPack)gl_;
	}
	/**
	 * Also resets the current colour to opaque white, which undoes any tint left by setGLColor or
	 * setGLAlpha.
	 */
	public static void clearGL()
	{
		if(gl!=null)
		{
	        gl.glLoadIdentity();
	        gl.glClearColor(0, 0, 0, 0);
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	        gl.glColor4f(1.f,1.f,1.f,1.f);
		}
	}
	/**
	 * Keeps the factors for the GL draw paths and still passes them to the canvas.
	 */
	public void scale2Screen(float tRX, float tRY) {
		this.tRX = tRX;
		this.tRY = tRY;
		super.scale2Screen(tRX, tRY);
	}
	/**
	 * MODULATE multiplies texels by the current GL colour, as set by setGLColor or setGLAlpha.
	 * REPLACE draws texels unchanged.
	 */
	public void EnableImageBlend(boolean flag)
	{
	  	if(flag)
    		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	else
    		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	}
	/**
	 * Synchronized because every call writes the one shared s_textures slot. The new name is
	 * recorded before it is returned.
	 */
	public synchronized static int getTextureID()
	{
		if(gl == null)
			Log.e("velnerel.lib", "GLGraphics not initialized.");
		gl.glGenTextures(1, s_textures, 0);
		bufferTextureIDs.add(s_textures[0]);
		return s_textures[0];
	}
	/**
	 * Returns false without creating anything if the bitmap is missing or recycled. On success,
	 * the image's texture ID is set and the texture clamps at its edges. Texels use nearest
	 * filtering when shrunk and linear filtering when enlarged.
	 */
	public static boolean addTexture(Image img)
	{
		if(img.bmp == null || img.bmp.isRecycled())
			return false;
		int textureID = getTextureID();
		img.setTextureID(textureID);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D,
					   GL11.GL_TEXTURE_MIN_FILTER,
					   GL11.GL_NEAREST);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D,
					   GL11.GL_TEXTURE_MAG_FILTER,
					   GL11.GL_LINEAR);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D,
					   GL11.GL_TEXTURE_WRAP_S,
					   GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D,
					   GL11.GL_TEXTURE_WRAP_T,
					   GL11.GL_CLAMP_TO_EDGE);			
			int pw = _getPower(img.bmp.getWidth()), 
		          h2 = _getPower(img.bmp.getHeight());
		    if(pw == img.bmp.getWidth() && h2 == img.bmp.getHeight())
		    {
		    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img.bmp, 0);
		    }
		    else
		    {
		    	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(img.bmp), _getPower(img.bmp.getWidth()),
						_getPower((int)img.bmpHeight), 0, GLUtils.getInternalFormat(img.bmp), GLUtils.getType(img.bmp), null);
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, img.bmp);
		    	// Fraction of the padded texture the bitmap covers: a width of 300 in 512 gives
		    	// about 0.586. The drawing paths use this as the largest texture coordinate.
		    	img.mmX = img.bmpWidth/_getPower((int)img.bmpWidth);
		    	img.mmY = img.bmpHeight/_getPower((int)img.bmpHeight);
		    }
				
			// glGetError reports any error still pending on the context. On error, the name is
			// freed and the ID goes back to -1, so the next draw tries the upload again.
			if(gl.glGetError()==0)
				return true;
			releaseTexture(textureID);
			img.setTextureID(-1);
			return false;
	}
	/**
	 * Rounds up to the next power of two using ceil(log2 v): 300 gives 512, 1 gives 1, and 0 gives
	 * 0 because log(0) is negative infinity.
	 */
	static int _getPower(int v)
	{
		return (int)Math.pow(2, Math.ceil(Math.log(v)/Math.log(2.0)));
	}
    /**
     * Deletes each recorded name and then empties the list. Image objects keep whatever ID they
     * were given; this method does not change them.
     */
    public static void releaseAllTexture()
    {
    	if(bufferTextureIDs.size() > 0) {
    		int[] sTextureIDs = {0};
    		for(Integer id:bufferTextureIDs) {
    			sTextureIDs[0] = id.intValue();
    			gl.glDeleteTextures(1, sTextureIDs, 0);
    		}
    		bufferTextureIDs.removeAllElements();
    	}
    }
    /**
     * -1 means "no texture" and is ignored. After deleting, only the first matching entry is
     * removed from the list.
     */
    public static void releaseTexture(int texID) {
    	if(texID==-1)
    		return;
    	int[] sTextureIDs = {texID};
    	gl.glDeleteTextures(1, sTextureIDs, 0);
    	int i;
    	for(i = 0 ;i < bufferTextureIDs.size(); i++)
    		if(bufferTextureIDs.get(i).intValue() == texID)
    		{
    			bufferTextureIDs.remove(i);
    			return;
    		}
    }
/**
 * Draws the srcRect part of the main texture into dstRect, and first re-uploads the bitmap when
 * bMustUpdate is true. The blend of ONE with ONE_MINUS_SRC_ALPHA treats source colours as already
 * multiplied by alpha.
 */
public static void updateCanvas(Bitmap bitmap , Rect srcRect,Rect dstRect, boolean bMustUpdate)
{
	if(bitmap == null)
		return ;
	uc_mTextureIV[0] = srcRect.left;
	// Starting at the source bottom with a negative height reads texture rows in reverse, so the
	// bitmap appears upright in GL's bottom-up space.
	uc_mTextureIV[1] = srcRect.bottom;
	uc_mTextureIV[2] = srcRect.width();
	uc_mTextureIV[3] = -srcRect.height();
	gl.glEnable(GL11.GL_BLEND);
	gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
	gl.glEnable(GL11.GL_TEXTURE_2D);
	gl.glBindTexture(GL11.GL_TEXTURE_2D, nMainTexture);
	if(bMustUpdate)
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
	((GL11)gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, uc_mTextureIV, 0);
	((GL11Ext)gl).glDrawTexfOES(dstRect.left, height - dstRect.bottom, 0, dstRect.width(), dstRect.height());
}
/**
 * Draws the image as a textured strip with four vertices. Positions are divided by width and
 * height into the 0 to 1 range that the unit glOrthof below maps onto the whole surface.
 */
public static void updateTexture(Image img, float x, float y, float z, float w, float h)
{
	 // Strip order is top-left, bottom-left, top-right, bottom-right, in screen terms. The texture
	 // coordinates follow the same corners and stop at mmX/mmY, so the padding is never sampled.
	 float[] verts  = { x, y, x, y + h, x + w, y, x + w, y + h};
	 float[] mTexs = {0, 0, 0, img.mmY, img.mmX, 0, img.mmX, img.mmY};
	 // Four vertices, three floats each, four bytes per float.
	 FloatBuffer vbuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	 for(int i=0; i<4; i++)
	 {
		 vbuffer.put(verts[i<<1] / width);
		 vbuffer.put(1.f - verts[(i<<1)+1] / height);
		 vbuffer.put(z);
	 }
		vbuffer.position(0);
	 FloatBuffer textureBuffer = ByteBuffer.allocateDirect(4 * 2 *4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	 textureBuffer.put(mTexs);
	 textureBuffer.position(0);
	 // The pushed projection matrix is popped at the end, so later draws are unaffected. The
	 // modelview matrix is not touched.
	 gl.glMatrixMode(GL10.GL_PROJECTION);
     gl.glPushMatrix();
     gl.glLoadIdentity();
     gl.glOrthof(0, 1, 0, 1, -1, 1.f);
	 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
	 gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	 gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);	 
	 gl.glEnable(GL10.GL_TEXTURE_2D);
	 gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());
	 gl.glEnable( GL10.GL_BLEND );
	 gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	 gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	 gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glPopMatrix();
}
/**
 * Uses the draw-texture extension, which takes a window-space bottom-left corner. With no vertical
 * anchor flag, y is the image's bottom edge. Example: height 480, image height 20, y 10 with TOP
 * gives yy = 470 - 20 = 450, so GL rows 450 to 470 cover screen rows 10 to 30.
 */
@Override
public void drawImageGL(final Image img,float x,float y,int anchor)
{
	if(img.getTextureID() == -1)
		if(!addTexture(img))
    	{
			return;
    	}
	gl.glMatrixMode(GL10.GL_PROJECTION);
	gl.glPushMatrix();
    gl.glLoadIdentity();
	gl.glEnable(GL10.GL_TEXTURE_2D);
	gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());
	{
		int[] crop = {0, 0, 0, 0};
		crop[1] = (int)img.bmpHeight;
		crop[2] = (int)img.bmpWidth;
		crop[3] = -(int)img.bmpHeight;
		((GL11)gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
	}
	float xx = x*tRX,yy=height - y*tRY; 
	float ww = img.width*tRX,hh=img.height*tRY;
	// RIGHT and HCENTER shift horizontally, TOP and VCENTER vertically
	if((anchor&RIGHT)==RIGHT)
		xx -= ww;
	else
	if((anchor&HCENTER)==HCENTER)
		xx -= ww/2;
	if((anchor&TOP)==TOP)
		yy -= hh;
	else
	if((anchor&VCENTER)==VCENTER)
		yy -= hh/2;
	gl.glDisable( GL10.GL_DEPTH_TEST );
	// Blending is switched on or off for each image from its bHasAlpha, so opaque images overwrite
	// whatever is under them.
	if(img.bHasAlpha)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	else
	{
		gl.glDisable(GL10.GL_BLEND);
	}
	((GL11Ext)gl).glDrawTexfOES(xx,yy, 0, ww, hh);
	gl.glPopMatrix();
}
/**
 * Like drawImageGL, but the anchor is applied before scaling and the result is snapped to whole
 * pixels. When bMustUpdate is true the bitmap is re-uploaded, which suits bitmaps that change
 * between frames.
 */
public void drawImageGLDirect(final Image img,float x,float y,int anchor, boolean bMustUpdate)
{
	if(img==null)
		return;
	if(img.getTextureID() == -1)
	{
    	if(!addTexture(img))
		{
			return;
		}
	}
	GLGraphics.gl.glEnable(GL10.GL_TEXTURE_2D);
	GLGraphics.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());
	if(bMustUpdate)
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, img.bmp);
	// RIGHT shifts the image left by its full width and HCENTER by half. TOP and VCENTER act the
	// same way vertically. Here y is added to, not subtracted, because it is flipped to GL's
	// bottom-up axis afterwards.
	if((anchor&RIGHT)==RIGHT)
		x -= img.width;
	else
	if((anchor&HCENTER)==HCENTER)
		x -= img.width/2;

	if((anchor&TOP)==TOP)
		y += img.height;
	else
	if((anchor&VCENTER)==VCENTER)
		y += img.height/2;
	{
		// The per-instance crop array is reused on every call, and its first entry stays 0.
		int iOfsX = (int)img.bmpWidth, iOfsY = (int)img.bmpHeight;
		mGLDTextureIV[1] = iOfsY;
		mGLDTextureIV[2] = iOfsX;
		mGLDTextureIV[3] = -iOfsY;
		((GL11)GLGraphics.gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mGLDTextureIV, 0);
	}
	float xResult = (x*tRX), yResult=(height - y*tRY),
	  widthResult = (img.width*tRX), heightResult = (img.height*tRY);

	GLGraphics.gl.glEnable(GL10.GL_BLEND);
	GLGraphics.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	// The draw covers only the image's own rectangle. The scissor of the current clip is left as
	// updateScissor set it, so the clip holds for this draw and after it.
	((GL11Ext)GLGraphics.gl).glDrawTexfOES((int)xResult,(int)yResult, 0, (int)widthResult, (int)heightResult);
}
/**
 * Scratch arrays reused by drawImageGLRotate. dipt1 holds corner positions, dipt2 texture
 * coordinates and dipt3 the mapped draw position. Sharing one array on an instance means calls on
 * that instance must not overlap.
 */
float[] dipt1 = new float[8];
float[] dipt2 = new float[8];
float[] dipt3 = new float[2];
/**
 * Converts pairs in place from canvas coordinates to screen pixels: it removes the Graphics
 * origin, then scales. Example: origin 10, tRX 2, x 15 gives 10.
 */
void mapPoints(float[] points)
{
	for(int i=0; i<points.length; i+=2)
	{
		points[i] = (points[i] - orgX) * tRX;
		points[i + 1] = (points[i + 1] - orgY) * tRY;
	}	
}
void mapRect(RectF rect)
{
	rect.left = (rect.left - orgX) * tRX;
	rect.top = (rect.top - orgY) * tRY;
	rect.right = (rect.right - orgX) * tRX;
	rect.bottom = (rect.bottom - orgY) * tRY;
}
@Override
public void drawImageGLRotate(final Image img,float x,float y,float pivotX, float pivotY,float angle)
{
	if(img.getTextureID() == -1)
	{
    	if(!addTexture(img))
		{
			return;
		}
	}
	dipt1[5] = dipt1[2] = dipt1[1] = dipt1[0] = 0.f;
	dipt2[5] = dipt2[2] = dipt2[1] = dipt2[0] = 0.f;
	// Corners in y-up space run from 0 down to -height, so the image hangs below its anchor.
	// Texture row 0, the bitmap's top, lands on the vertices with y 0.
	dipt1[3] = -img.height;
	dipt1[4] = img.width;
	dipt1[6] = img.width;
	dipt1[7] = -img.height;
	dipt2[3] = img.mmY;
	dipt2[4] = img.mmX;
	dipt2[6] = img.mmX;
	dipt2[7] = img.mmY;
	FloatBuffer vbuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	for(int i=0; i<4; i++)
	{
		// Vertices are taken relative to the pivot, so the rotation below turns the image around
		// the pivot, not its corner. They are only scaled: the origin applies once, to the position.
		vbuffer.put((int)((dipt1[i<<1] - pivotX) * tRX));
		// pivotY is added because the y axis is negated. For a 40 by 20 image with pivot (20, 10),
		// the corners become (-20, 10), (-20, -10), (20, 10) and (20, -10), centred on the origin.
		// The int casts snap vertices to whole pixels.
		vbuffer.put((int)((dipt1[(i<<1) + 1] + pivotY) * tRY));
		vbuffer.put(0.f);
	}
	vbuffer.position(0);

	FloatBuffer textureBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	textureBuffer.put(dipt2);
	textureBuffer.position(0);

	gl.glMatrixMode(GL10.GL_PROJECTION);
	gl.glPushMatrix();
	gl.glLoadIdentity();
    // Pixel-sized projection; the translate and rotate below are folded into this pushed
    // projection matrix, so the pop removes them.
    gl.glOrthof(0, width, 0, height, -width, width);
    dipt3[0] = x; dipt3[1] = y;
    mapPoints(dipt3);
    float x1 = dipt3[0], y1 = height - dipt3[1];
	gl.glTranslatef(x1, y1, 0.f);
	gl.glRotatef(angle, 0, 0, 1);

	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);	 
	gl.glEnable(GL10.GL_TEXTURE_2D);
	gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());
                
	if(img.bHasAlpha)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	else
	{
		gl.glDisable(GL10.GL_BLEND);
	}
	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	gl.glPopMatrix();
	
	vbuffer.clear();
	textureBuffer.clear();
}
/**
 * Fills with the current GL colour because texturing is turned off. Texturing is left off
 * afterwards, and the image draws re-enable it.
 */
@Override
public void fillRectGL(float x,float y, float w, float h)
{
	float[] verts  = { x, y, x, y + h, x + w, y, x + w, y + h};
	mapPoints(verts);
	FloatBuffer vbuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	for(int i=0; i<4; i++)
	{
		// Normalised like updateTexture, with the y axis flipped: a y of 0 becomes 1, the top of
		// the unit projection.
		vbuffer.put(verts[i<<1] / width);
		vbuffer.put(1.f - verts[(i<<1)+1] / height);
		vbuffer.put(0.f);
	}
	vbuffer.position(0);
	 gl.glMatrixMode(GL10.GL_PROJECTION);
	 gl.glPushMatrix();
	 gl.glLoadIdentity();
	 gl.glOrthof(0, 1, 0, 1, -1, 1.f);
	 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
	 gl.glDisable(GL10.GL_TEXTURE_2D);
	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	gl.glPopMatrix();
}
@Override
public void drawLineGL(float x1, float y1, float x2, float y2) {
	float[] verts = {x1, y1, x2, y2};
	mapPoints(verts);
	// Two vertices, three floats each, four bytes per float.
	FloatBuffer vbuffer = ByteBuffer.allocateDirect(4 * 3 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
	for(int i=0; i<2; i++)
	{
		vbuffer.put(verts[i<<1]);
		vbuffer.put(height - verts[(i<<1)+1]);
		vbuffer.put(0.f);
	}
	vbuffer.position(0);
	 gl.glMatrixMode(GL10.GL_PROJECTION);
	 gl.glPushMatrix();
	 gl.glLoadIdentity();
	 gl.glOrthof(0, width, 0, height, -1, 1.f);
	 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
	 gl.glDisable(GL10.GL_TEXTURE_2D);
	 gl.glLineWidth(default_paint.getStrokeWidth());
	gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	gl.glPopMatrix();
}
@Override
public void drawRectGL(float x1, float y1, float w1, float h1) {
	// Five points, with the first repeated at the end, so that one line strip closes the outline.
	float[] verts = {x1, y1, x1 + w1, y1, x1 + w1, y1 + h1, x1, y1 + h1, x1, y1};
	mapPoints(verts);
	FloatBuffer vbuffer = ByteBuffer.allocateDirect(5 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	for(int i=0; i<5; i++)
	{
		vbuffer.put(verts[i<<1] / width);
		vbuffer.put(1.f - verts[(i<<1)+1] / height);
		vbuffer.put(0.f);
	}
	vbuffer.position(0);
	 gl.glMatrixMode(GL10.GL_PROJECTION);
	 gl.glPushMatrix();
	 gl.glLoadIdentity();
	 gl.glOrthof(0, 1, 0, 1, -1, 1.f);
	 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
	 gl.glDisable(GL10.GL_TEXTURE_2D);
	 gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 5);
	 gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	 gl.glPopMatrix();
}
/**
 * Copies a power-of-two block from the framebuffer's bottom-left corner, large enough to hold
 * GameView.ASW by ASH, into texture texId.
 */
public static void copyColorBuffer2Texture(int texId)
{
	gl.glEnable(GL10.GL_TEXTURE_2D);
	gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
	gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 0, 0, _getPower(GameView.ASW), _getPower(GameView.ASH), 0);
}
/**
 * Draws an ASW by ASH crop of texture texId over the screen from its bottom-left corner, blending
 * with the same alpha-premultiplied function as the direct image path.
 */
public static void copyTexture2ColorBuffer(int texId)
{
	gl.glEnable(GL10.GL_TEXTURE_2D);
	gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
	{
		int[] crop = {0, 0, 0, 0};
		crop[1] = GameView.ASH;
		crop[2] = GameView.ASW;
		crop[3] = -GameView.ASH;
		((GL11)gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
	}
	gl.glEnable(GL10.GL_BLEND);
	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	((GL11Ext)gl).glDrawTexfOES(0, 0, -0.1f, GameView.ASW, GameView.ASH);
}
/**
 * Re-applies the paint colour, so the new alpha also reaches the GL colour through setColor.
 */
public void setAlpha(int alpha) {
	super.setAlpha(alpha);
	setColor(default_paint.getColor());
}
/**
 * Sets every colour channel to alpha. Under MODULATE this scales texel colour and alpha equally,
 * which matches the premultiplied blend used by the direct and rotated draws. At exactly 1 it
 * returns to REPLACE with blending off.
 */
public void setGLAlpha(float alpha)
{
	if(alpha == 1.f)
	{
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    	gl.glDisable(GL10.GL_BLEND);
	}
	else
	{
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	gl.glEnable(GL10.GL_BLEND);
	}
	gl.glColor4f(alpha, alpha, alpha, alpha);
}
public void setGLColor(float alpha,float r,float g,float b)
{
	if(alpha == 1.f)
	{
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    	gl.glDisable(GL10.GL_BLEND);
	}
	else
	{
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	gl.glEnable(GL10.GL_BLEND);
	}
	gl.glColor4f(r, g, b, alpha);	
}
/**
 * Unpacks an ARGB int. Example: 0x80FF0000 gives alpha 128/255, about 0.502, red 1, green 0 and
 * blue 0. An alpha of 255 selects REPLACE with blending off.
 */
public void setGLColor(int color)
{
	float cr = (float)((color>>16)&0xff),cg = (float)((color>>8)&0xff),cb = (float)(color&0xff);
	float alpha;
	alpha = (float)((color>>24)&0xff);
	if(alpha >= 255)
	{
		alpha = 1.f;
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    	gl.glDisable(GL10.GL_BLEND);
	}
	else
	{
		alpha /= 255.f;
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	gl.glEnable(GL10.GL_BLEND);
	}
	gl.glColor4f(cr/255.f, cg/255.f, cb/255.f, alpha);	
}
/**
 * The RGB channels come from the argument, but the alpha comes from the paint after
 * super.setColor. Whether blending is on depends on the inherited alpha field being 0xff.
 */
public void setColor(int color)
{
	super.setColor(color);
	float cr = (float)((color>>16)&0xff),cg = (float)((color>>8)&0xff),cb = (float)(color&0xff);
	float alpha;
	alpha = (float)default_paint.getAlpha();
	if(this.alpha == 0xff)
		gl.glDisable(GL10.GL_BLEND);
	else
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	gl.glColor4f(cr/255.f, cg/255.f, cb/255.f, alpha/255.f);	
}
/**
 * Maps the canvas clip to screen pixels. The scissor test is turned off when the clip covers the
 * whole surface, and otherwise the clip's y is flipped. Example: a clip from top 100 to bottom 200
 * on a 480-high surface gives a scissor at y 280, 100 high.
 */
private void updateScissor()
{
	rcMatClip.set(getClipBounds());
	mapRect(rcMatClip);
	if(rcMatClip.left<=0 && rcMatClip.top<=0 &&
	 rcMatClip.width() >= width && rcMatClip.height() >= height)
	{
		gl.glDisable( GL10.GL_SCISSOR_TEST);
		return;
	}
	gl.glEnable( GL10.GL_SCISSOR_TEST);
	gl.glScissor((int)rcMatClip.left, (int)(height - rcMatClip.bottom),
			(int)rcMatClip.width(), (int)rcMatClip.height());
}
@Override
public void setClip(float x, float y, float mw, float mh) {
	super.setClip(x, y, mw, mh);
	updateScissor();
}
@Override
public boolean clipRect(float x, float y, float mw, float mh) {
	boolean ret = super.clipRect(x, y, mw, mh);
	updateScissor();
	return ret;
}
/**
 * The clip is known to be unrestricted after the reset, so the scissor test is turned off directly
 * instead of being recomputed.
 */
@Override
public void resetClip() {
	super.resetClip();
	gl.glDisable( GL10.GL_SCISSOR_TEST);
}
@Override
public void recoverClip() {
	super.recoverClip();
	updateScissor();
}
@Override
public void restoreToCount(int oldCount) {
	super.restoreToCount(oldCount);
	updateScissor();
}
@Override
public void restore() {
	super.restore();
	updateScissor();
}
}
