/*
 * Wraps an Android Bitmap with a logical display size (width/height) kept apart from the bitmap's
 * pixel size, plus optional origin points, an optional GL texture ID, a cached alpha mask and a
 * cached content hash. Factory methods build instances from byte buffers (optionally prefixed by
 * an origin-point header), resources, streams, content URIs, private files, blank or GL-sized
 * bitmaps, or regions cut from other images or a Graphics surface. The sizing methods change only
 * the logical size; getPoint and hitTest map between logical and bitmap coordinates. Encoders
 * write PNG files, JPEG streams or URL-safe Base64.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Image {
	static final int DEFAULT_QUALITY = 90;
	public float width = 0, height = 0;
	public float bmpWidth = 0, bmpHeight = 0;
	public float mmX = 1, mmY = 1;
	public boolean bHasAlpha = false;
	private int[] xOff = null, yOff = null;
	private int nOriginCount = 0;
	private int signature = 0;
	private int idTexture = -1;
	public Bitmap bmp = null;
	public Bitmap shadowBmp = null;

	/**
	 * Header example: origin count 2 gives extra_length 2*4+8 = 16, so decoding starts 16 bytes
	 * later. Any exception is swallowed, and null is returned with a log entry holding the whole
	 * buffer's hash.
	 */
	public static Image createImage(byte[] buff, int offset, int len) {
		Image img = new Image();
		try {
			if (is_pngx(buff, offset))
			{
				img.nOriginCount = readIntC(buff, offset + 4);
				if (img.nOriginCount > 0) {
					img.xOff = new int[img.nOriginCount];
					img.yOff = new int[img.nOriginCount];
					for (int i = 0; i < img.nOriginCount; i++) {
						// Each origin takes 4 bytes: a little-endian x short at 8+i*4 and a y
						// short at 10+i*4, relative to offset.
						img.xOff[i] = readShortC(buff, 8 + offset + i * 4);
						img.yOff[i] = readShortC(buff, 10 + offset + i * 4);
					}
				}
				// header: marker, origin count, then x/y short pairs
				final int extra_length = img.nOriginCount * 4 + 8;
				offset += extra_length;
				len -= extra_length;
			}
			img.bmp = BitmapFactory.decodeByteArray(buff, offset, len);
		} catch (Exception ex) {
		}
		if (img.bmp == null) {
			Log.e("velnerel.lib", "Image decode error:hash=" + Arrays.hashCode(buff));
			return null;
		}

		img.bmpWidth = img.width = img.bmp.getWidth();
		img.bmpHeight = img.height = img.bmp.getHeight();
		img.bHasAlpha = img.bmp.hasAlpha();

		return img;
	}

	public static Image createImage(MSTextFile in_file) {
		byte[] data = in_file.readBase64();
		return (data != null) ? Image.createImage(data, 0, data.length) : null;
	}

	public static Image createImage(int idRes) {
		Image img = new Image();
		img.bmp = BitmapFactory.decodeResource(GameView.mContext.getResources(), idRes);
		img.bmpWidth = img.width = img.bmp.getWidth();
		img.bmpHeight = img.height = img.bmp.getHeight();
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	public static Image createImage(InputStream stream, int len) throws IOException {
		int totalRead = 0, read;
		// A non-positive length returns null without reading the stream.
		if (len <= 0) return null;
		byte[] buf = new byte[len];
		// A single read may return fewer bytes, so this loops until len bytes arrive; end of
		// stream first throws.
		while (totalRead < len) {
			read = stream.read(buf, totalRead, len - totalRead);
			if (read < 0) throw new IOException("Image creation failed");
			totalRead += read;
		}
		return createImage(buf, 0, len);
	}

	public static Image createImage(Uri sourceUri) throws IOException {
		final AssetFileDescriptor afd = GameView.mContext.getContentResolver().openAssetFileDescriptor(sourceUri, "r");
		Image img = new Image();
		try {
			img.bmp = BitmapFactory.decodeStream(afd.createInputStream());
		}catch(Exception ex){
		}
		// Closed whether or not decoding succeeded; decode exceptions are swallowed and turn into
		// a null result.
		afd.close();
		if(img.bmp == null) {
			Log.e("velnerel.lib", "Image decode decodeStream");
			return null;
		}
		img.bmpWidth = img.width = img.bmp.getWidth();
		img.bmpHeight = img.height = img.bmp.getHeight();
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	/**
	 * Builds a bitmap twice the requested size with the source scaled and centred, cropping
	 * overflow, then labels it width x height. Example: 400x300 source at 100x80 is landscape, so
	 * it is forced to height 160 (width about 213), drawn centred on 200x160, and its sides are
	 * cropped.
	 */
	public static Image createImage(Uri sourceUri, int width, int height) throws IOException {
		Image img = createImage(sourceUri);
		if (img == null) return null;
		if (img.width >= img.height)
			img.forceSize(-1, height << 1);
		else
			img.forceSize(width << 1, -1);
		final Image img2 = Image.createImage(width << 1, height << 1, Bitmap.Config.ARGB_8888);
		final Graphics g = img2.getGraphics();
		g.drawImage(img, width, height, Graphics.CENTER);
		// bmpWidth/bmpHeight are set to the requested size, half the real bitmap size.
		img2.width = img2.bmpWidth = width;
		img2.height = img2.bmpHeight = height;
		img2.bHasAlpha = img2.bmp.hasAlpha();
		return img2;
	}

	/**
	 * The bitmap uses truncated int sizes, while width/height keep the float values.
	 */
	public static Image createImage(float w, float h, Bitmap.Config config) {
		Image img = new Image();
		final int iw = (int) w, ih = (int) h;
		img.bmp = Bitmap.createBitmap(iw, ih, config);
		img.bmpWidth = iw;
		img.width = w;
		img.bmpHeight = ih;
		img.height = h;
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	/**
	 * Bitmap dimensions come from GLGraphics._getPower, while width and bmpWidth keep the
	 * requested sizes, so the bitmap may be larger than the logical area; eraseColor(0) makes it
	 * fully transparent.
	 */
	public static Image createGLImage(float w, float h) {
		Image img = new Image();
		final int pw = GLGraphics._getPower((int) w), ph = GLGraphics._getPower((int) h);
		img.bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
		img.bmp.eraseColor(0);
		img.bmpWidth = w;
		img.width = w;
		img.bmpHeight = h;
		img.height = h;
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	public static Image createSmartImage(Image fromIMG, float w, float h) {
		Image img = new Image();
		img.bmp = Bitmap.createBitmap(fromIMG.bmp);
		img.bmpWidth = fromIMG.bmpWidth;
		img.width = w;
		img.bmpHeight = fromIMG.bmpHeight;
		img.height = h;
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	/**
	 * Hands over the texture ID and sets the source's to -1, so destroying the source passes -1 to
	 * releaseTexture instead of the moved ID; the new Image has no bitmap.
	 */
	public static Image moveTextureOnly(Image fromIMG) {
		Image img = new Image();
		img.idTexture = fromIMG.idTexture;
		fromIMG.idTexture = -1;
		img.bmpWidth = fromIMG.bmpWidth;
		img.width = fromIMG.width;
		img.bmpHeight = fromIMG.bmpHeight;
		img.height = fromIMG.height;
		img.bHasAlpha = fromIMG.bHasAlpha;
		return img;
	}

	public static Image createImage(Image src, int x, int y, int width, int height) {
		Image img = new Image();
		height = Math.min(height, src.bmp.getHeight());
		img.bmp = Bitmap.createBitmap(src.bmp, x, y, width, height);
		img.bmpWidth = img.width = width;
		img.bmpHeight = img.height = height;
		img.bHasAlpha = img.bmp.hasAlpha();
		return img;
	}

	public static Image createImage(Graphics g, float x, float y, float w, float h) {
		Image img = new Image();
		// Converts surface coordinates to bitmap pixels by dividing by the scale and subtracting
		// the origin: x=100, rX=2, orgX=10 gives 40. The cut is clipped to the bitmap, no overlap
		// yields null, and the result's size is scaled back by rX/rY.
		x /= g.rX;
		y /= g.rY;
		x -= g.orgX;
		y -= g.orgY;
		final Rect cutRect = new Rect(Math.round(x), Math.round(y), Math.round(x + w / g.rX), Math.round(y + h / g.rY));
		final Rect dstRect = new Rect(0, 0, g._bmp.getWidth(), g._bmp.getHeight());
		if (cutRect.intersect(dstRect)) {
			img.bmp = Bitmap.createBitmap(g._bmp, cutRect.left, cutRect.top, cutRect.width(), cutRect.height());
			img.bmpWidth = img.width = img.bmp.getWidth() * g.rX;
			img.bmpHeight = img.height = img.bmp.getHeight() * g.rY;
		} else
			img = null;
		return img;
	}

	public static Image createImage(String file_name) {
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		try {
			// Reads from app-private storage; any failure, including a failed decode, returns
			// null.
			FileInputStream fs = cw.openFileInput(file_name);
			Image img = new Image();
			img.bmp = BitmapFactory.decodeStream(fs);
			img.bmpWidth = img.width = img.bmp.getWidth();
			img.bmpHeight = img.height = img.bmp.getHeight();
			fs.close();
			return img;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Replaces and recycles the bitmap in place; the int origin offsets are scaled and truncated,
	 * e.g. 15 * 0.5 becomes 7.
	 */
	public Image transformImage(float scale_factor) {
		Matrix toCrop = new Matrix();
		toCrop.setScale(scale_factor, scale_factor);
		final Bitmap new_bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), toCrop, false);
		bmp.recycle();
		bmp = new_bmp;
		bmpWidth = width = bmp.getWidth();
		bmpHeight = height = bmp.getHeight();
		for (int i = 0; i < nOriginCount; i++) {
			xOff[i] *= scale_factor;
			yOff[i] *= scale_factor;
		}
		return this;
	}

	public boolean write2File(String file_name) {
		if (null == bmp) return false;
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		try {
			FileOutputStream fs = cw.openFileOutput(file_name, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fs);
			fs.flush();
			fs.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * JPEG has no alpha channel; the stream is flushed but left open for the caller.
	 */
	public boolean write2Stream(OutputStream stream, int quality) {
		if (null == bmp) return false;
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			stream.flush();
			return true;
		} catch (Exception ex) {
			Log.d("velnerel.lib", "write2Stream error:" + ex.toString());
			return false;
		}
	}

	public String getBase64(int quality) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write2Stream(baos, quality);
		return Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * Computed lazily from a JPEG encoding at DEFAULT_QUALITY; 0 marks "not computed", so a hash
	 * that equals 0 is recomputed on every call.
	 */
	public int getSignature() {
		if (0 == signature) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			write2Stream(baos, DEFAULT_QUALITY);
			signature = Arrays.hashCode(baos.toByteArray());
		}
		return signature;
	}

	public Graphics getGraphics() {
		return new Graphics(bmp);
	}

	public void destroy() {
		GLGraphics.releaseTexture(getTextureID());
		if (null != bmp && !bmp.isRecycled()) bmp.recycle();
		bmp = null;
	}

	public int getTextureID() {
		return idTexture;
	}

	public void setTextureID(int id_texture) {
		idTexture = id_texture;
	}

	public Image zoom(float zoomW, float zoomH) {
		// Scales from the bitmap's pixel size, not from the current logical size.
		width = bmp.getWidth() * zoomW;
		height = bmp.getHeight() * zoomH;
		return this;
	}

	public Image reset() {
		return forceSize(0, 0);
	}

	/**
	 * Both sizes non-positive restores the bitmap size; one non-positive keeps the aspect ratio.
	 * Example: a 200x100 bitmap with forceSize(-1, 50) becomes 100x50.
	 */
	public Image forceSize(float w, float h) {
		width = bmp.getWidth();
		height = bmp.getHeight();
		if (w <= 0 && h <= 0) return this;
		if (w <= 0) return forceHeight(h);
		if (h <= 0) return forceWidth(w);
		width = w;
		height = h;
		return this;
	}

	public Image forceWidth(float w) {
		// Relies on width/height holding the current aspect, which forceSize sets just before
		// calling this.
		height = w / width * height;
		width = w;
		return this;
	}

	public Image forceHeight(float h) {
		width = h / height * width;
		height = h;
		return this;
	}

	public Image ensureSize(float w, float h) {
		// Picks the smaller ratio so the image fits inside w x h: 200x100 into 100x100 gives zx
		// 0.5, zy 1, so it becomes 100x50.
		final float zx = w / bmp.getWidth(), zy = h / bmp.getHeight();
		return (zx > zy) ? zoom(zy, zy) : zoom(zx, zx);
	}

	public Image ensureFillSize(float w, float h) {
		// Picks the larger ratio so the image covers w x h: the same 200x100 into 100x100 stays
		// 200x100.
		final float zx = w / bmp.getWidth(), zy = h / bmp.getHeight();
		return (zx > zy) ? zoom(zx, zx) : zoom(zy, zy);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public int getPointCount() {
		return nOriginCount;
	}

	public void getPoint(int index, PointF in_pt) {
		// An index past the known origins yields the centre of the logical size.
		if (index >= nOriginCount) in_pt.set(width / 2, height / 2);
		else {
			// Origins are stored in bitmap pixels and scaled here to logical coordinates.
			in_pt.x = (float) xOff[index] * width / bmp.getWidth();
			in_pt.y = (float) yOff[index] * height / bmp.getHeight();
		}
	}

	public Bitmap extractAlpha() {
		// The alpha mask is built once and reused afterwards.
		if ((null != bmp) && (null == shadowBmp)) shadowBmp = bmp.extractAlpha();
		return shadowBmp;
	}

	/**
	 * x,y are relative to the anchor and are shifted to top-left coordinates: width 100 with
	 * HCENTER turns x=-10 into 40. A hit means that the mapped bitmap pixel is not 0, i.e. not
	 * fully transparent black.
	 */
	public boolean hitTest(float x, float y, int anchor) {
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) x += width;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) x += width / 2;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y += height;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) y += height / 2;
		if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) return false;
		x = (x * bmp.getWidth()) / width;
		y = (y * bmp.getHeight()) / height;
		return (bmp.getPixel((int) x, (int) y) != 0);
	}

	// "pngx" marker read as a little-endian int
	private static boolean is_pngx(byte[] buffer, int offset) {
		int icmpvalue = readIntC(buffer, offset);
		return (icmpvalue == 0x78676e70);
	}

	/**
	 * Assembles four bytes in little-endian order.
	 */
	private static int readIntC(byte b[], int off) {
		int aa = (b[off + 3] & 0xff) << 24;
		aa |= (b[off + 2] & 0xff) << 16;
		aa |= (b[off + 1] & 0xff) << 8;
		aa |= b[off] & 0xff;
		return aa;
	}

	/**
	 * Little-endian 16-bit value kept signed, so bytes 0xFF 0xFF give -1.
	 */
	private static short readShortC(byte b[], int off) {
		short aa = b[off + 1];
		aa = (short) (aa & 0xff);
		aa = (short) (aa << 8);
		short aa2 = b[off];
		aa2 = (short) (aa2 & 0xff);
		aa |= aa2;
		return aa;
	}
}
