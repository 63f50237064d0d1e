package velnerel.lib;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * Rich text laid out by MSTextFile.doAutoLineFeed. Inline tags sit between '&' pairs: &fRRGGBB&
 * and &Fn& set the pen colour, &&, &,& and &.& are an escaped '&', '<' and '>', &n& breaks the
 * line, &=n& inserts strRData[n] and &#n&, &~n&, &Mn& insert nRData[n]. A line that starts with
 * &I& is a choice: the room the tag reserves holds its mark, and a tap on it selects it.
 * &g<bank>,<index>& draws an image of the pool (&G& in a circle, &Z& as &g&) &h<width>& wide and
 * &v<height>& high, and the lines beside it move right by its width. Any other tag is never drawn
 * as text.
 */
public class CtrlRichTextBox extends CtrlBase {

	/**
	 * &Fn& picks entry n modulo the table's length. Entry 5 marks the selected choice and entry 8
	 * the others.
	 */
	public static int[] registerdColor = {
		0xFFFFFF, 0x000000, 0xFF4040, 0x40C040, 0x4080FF, 0xFFE040, 0xFF942B, 0x40E0E0,
		0xC0C0C0, 0xFF80C0, 0x808080, 0xA060FF, 0xFFB000, 0x80FF80, 0x80C0FF, 0xFFFF80,
		0xF0F0F0 };

	static TextPaint measure = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	boolean bScroll;
	float yScroll = 0;
	float hText = 0;
	int nLineHeight;
	int rgbFG = 0xFFFFFF, rgbBG = -1;
	String strRaw = "";
	float wLayout = -1;
	ArrayList<String> lines = new ArrayList<String>();
	ArrayList<Integer> choices = new ArrayList<Integer>();	// line index of each choice

	public CtrlRichTextBox(boolean bScroll) {
		this.bScroll = bScroll;
		// No choice is selected at first.
		nSelect = -1;
	}

	public CtrlRichTextBox(boolean bScroll, int width) {
		this(bScroll);
		this.width = width;
	}

	public void setDefaultColor(int fg, int bg) {
		rgbFG = fg;
		rgbBG = bg;
		invalidate();
	}

	@Override
	public CtrlBase setText(String str) {
		strRaw = (str == null) ? "" : str;
		// -1 forces layout to run again for the new text.
		wLayout = -1;
		layout();
		return super.setText(str);
	}

	public void setNewText(MSTextFile txt, int nScene, int[] nRData, String[] strRData) {
		String s = "";
		if (txt.readScene(nScene)) {
			s = txt.readWholeSceneText();
			if (s == null)
				s = "";
		}
		StringBuilder sb = new StringBuilder();
		int p = 0, q;
		// Only =, #, ~ and M tags are replaced here. Other tags stay for drawing. An '&' with no
		// closing '&' ends the replacing, and the rest is copied as it is.
		while ((q = s.indexOf('&', p)) >= 0) {
			int e = s.indexOf('&', q + 1);
			if (e < 0)
				break;
			char t = (e > q + 1) ? s.charAt(q + 1) : '&';
			sb.append(s, p, q);
			if ("=#~M".indexOf(t) >= 0) {
				// Digits are read up to the first non-digit, so "&=12&" inserts strRData[12]. No
				// digits gives 0. An index out of range inserts "" or 0.
				int n = parseInt(s, q + 2, e);
				if (t == '=')
					sb.append((strRData != null && n < strRData.length && strRData[n] != null) ? strRData[n] : "");
				else
					sb.append((nRData != null && n < nRData.length) ? nRData[n] : 0);
			} else
				sb.append(s, q, e + 1);
			p = e + 1;
		}
		sb.append(s.substring(p));
		setText(sb.toString().trim());
	}

	static int parseInt(String s, int from, int to) {
		int n = 0;
		// No sign is read. The first non-digit ends the number.
		for (int i = from; i < to && Character.isDigit(s.charAt(i)); i++)
			n = n * 10 + s.charAt(i) - '0';
		return n;
	}

	void layout() {
		float w = (width > 0) ? width : GameView.ASW;
		// The text is laid out again only when the width changes or setText resets wLayout.
		if (w == wLayout)
			return;
		wLayout = w;
		measure.setTextSize(defkey.FONT_SIZE);
		nLineHeight = (int) measureLineHeight(measure);
		MSTextFile t = new MSTextFile();
		t.create();
		// '<' begins a scene in MSTextFile, so it passes through as &,& and walk draws it back as
		// '<'.
		t.setText(strRaw.replace("<", "&,&"), false);
		// w - 8 leaves the 4-pixel margin on each side that OnPaint draws at.
		t.doAutoLineFeed(measure, (int) w - 8, nLineHeight, (int) height, true, true);
		lines.clear();
		choices.clear();
		String line;
		while ((line = t.readNextLine()) != null) {
			if (line.startsWith("&I&"))
				choices.add(lines.size());
			lines.add(line);
		}
		// the line feed closing the text adds no line of its own
		while (lines.size() > 0 && lines.get(lines.size() - 1).length() == 0)
			lines.remove(lines.size() - 1);
		// 8 is the 4-pixel margin above and below. For example, 10 lines of 30 give 308.
		hText = lines.size() * nLineHeight + 8;
		yScroll = 0;
	}

	@Override
	public CtrlBase setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
		layout();
		return this;
	}

	@Override
	public float getActualHeight() {
		layout();
		return hText;
	}

	public boolean OnSelChange(int nSelect) {
		this.nSelect = nSelect;
		invalidate();
		return true;
	}

	@Override
	public void OnPaint(Graphics g) {
		layout();
		g.setFontSize(defkey.FONT_SIZE);
		g.setFontColor(rgbFG, rgbBG);
		int nChoice = 0, wImage = 0, hImage = 0;
		float xIndent = 0, yImageEnd = 0;
		for (int i = 0; i < lines.size(); i++) {
			float y = 4 + i * nLineHeight - yScroll;
			String line = lines.get(i);
			float x = 4 + (y < yImageEnd ? xIndent : 0);
			// Tags are read before the visibility check, so an image above the view still sets the
			// size and indent of the lines that follow.
			for (int p = line.indexOf('&'), e; p >= 0 && (e = line.indexOf('&', p + 1)) > p; p = line.indexOf('&', e + 1)) {
				char t = line.charAt(p + 1);
				// &h& and &v& keep their value for every later image until set again.
				if (t == 'h')
					wImage = parseInt(line, p + 2, e);
				else if (t == 'v')
					hImage = parseInt(line, p + 2, e);
				else if (t == 'g' || t == 'G' || t == 'Z') {
					int c = line.indexOf(',', p);
					// "&g3,7&" takes bank 3, index 7. Without a comma the index is 0.
					Image img = png.prepareImages(parseInt(line, p + 2, e), (c > p && c < e) ? parseInt(line, c + 1, e) : 0);
					if (img != null && t == 'G') {
						img.ensureSize(wImage, hImage);
						g.drawImageCircle(img, x + wImage / 2f, y + hImage / 2f, 1, 3);
					} else if (img != null) {
						img.forceSize(wImage, hImage);
						g.drawImage(img, x, y, Graphics.LEFT_TOP);
					}
					x += wImage;
					// Following lines start right of the image until y passes yImageEnd.
					xIndent = x - 4;
					yImageEnd = y + hImage;
				}
			}
			// Only lines fully outside the box are skipped.
			if (y + nLineHeight < 0 || y > height)
				continue;
			if (line.startsWith("&I&")) {
				int rgb = g.getFontFgColor();
				g.setColor(nChoice == nSelect ? registerdColor[5] : registerdColor[8]);
				g.fillArc(x + nLineHeight / 2f, y + nLineHeight / 2f, nLineHeight / 4f);
				g.setFontFgColor(rgb);
				// The mark takes one line height, the same width walk measures &I& as.
				x += nLineHeight;
				line = line.substring(3);
				nChoice++;
			}
			drawColorString(g, line, x, y + 2, Graphics.LEFT_TOP);
		}
	}

	float yPressed;

	@Override
	protected boolean pointerPressed(int px, int py) {
		yPressed = py;
		return inRect(px, py);
	}

	@Override
	protected boolean pointerDragged(int px, int py) {
		// Scrolling works only when enabled and the text is taller than the box. The offset stays
		// within 0 to hText - height.
		if (!bScroll || hText <= height)
			return false;
		yScroll = Math.max(0, Math.min(hText - height, yScroll + yPressed - py));
		yPressed = py;
		invalidate();
		return true;
	}

	@Override
	protected boolean pointerReleased(int px, int py) {
		if (isActualDragging())
			return true;
		if (!inRect(px, py))
			return false;
		int nLine = (int) ((py + yScroll - 4) / nLineHeight);
		int nChoice = choices.indexOf(nLine);
		if (nChoice >= 0)
			return OnSelChange(nChoice);
		return false;
	}

	/**
	 * Splits s into text runs and tags; with g it draws the runs and applies the colour tags to g,
	 * without it only measures. Returns the width of the text.
	 */
	static float walk(Graphics g, Paint p, String s, float x, float y, int anchor) {
		float w = 0;
		int i = 0, n = s.length();
		StringBuilder run = new StringBuilder();
		// The extra pass at i == n flushes the last run.
		while (i <= n) {
			char c = (i < n) ? s.charAt(i) : 0;
			if (c == '&' || i == n) {
				if (run.length() > 0) {
					String r = run.toString();
					if (g != null)
						g.drawString(r, x + w, y, anchor);
					w += p.measureText(r);
					run.setLength(0);
				}
				if (i == n)
					break;
				int e = s.indexOf('&', i + 1);
				// An '&' with no closing '&' ends the walk, and the text after it is neither drawn
				// nor measured.
				if (e < 0)
					break;
				char t = (e > i + 1) ? s.charAt(i + 1) : '&';
				if (t == '"') {
					// quoted text is data, not drawn
					e = s.indexOf('"', i + 2);
					// A quoted tag runs to the first '&' after its closing quote, so an '&' inside
					// the quotes does not end it.
					e = (e < 0) ? n : s.indexOf('&', e);
					if (e < 0)
						e = n;
				} else if (e == i + 1)
					run.append('&');
				else if (t == ',' && e == i + 2)
					run.append('<');
				else if (t == '.' && e == i + 2)
					run.append('>');
				else if (g != null && t == 'f')
					g.setFontFgColor(Integer.parseInt(s.substring(i + 2, e), 16));
				else if (g != null && t == 'F')
					g.setFontFgColor(registerdColor[parseInt(s, i + 2, e) % registerdColor.length]);
				else if (t == 'I' || t == 's')
					w += (t == 'I') ? measureLineHeight(p) : parseInt(s, i + 2, e);
				i = e + 1;
				continue;
			}
			run.append(c);
			i++;
		}
		return w;
	}

	static float measureLineHeight(Paint p) {
		// The line height is truncated ascent plus descent, plus 4 pixels of spacing.
		return (int) (-p.ascent() + p.descent()) + 4;
	}

	public static float drawColorString(Graphics g, String s, float x, float y, int anchor) {
		if (s == null)
			return 0;
		// The text is measured once without drawing to place the right and centre anchors. It is
		// then drawn left-anchored.
		float w = walk(null, g.fnt_paint, s, 0, 0, 0);
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= w;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= w / 2;
		int v = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
		// The vertical anchor is kept, and is TOP when none is given.
		return walk(g, g.fnt_paint, s, x, y, Graphics.LEFT | (v == 0 ? Graphics.TOP : v));
	}

	public static float drawColorString(Graphics g, String s, int x, int y, int anchor) {
		return drawColorString(g, s, (float) x, (float) y, anchor);
	}

	/**
	 * The width drawColorString draws s with, at nFontSize (0 for the default size), bold or not.
	 */
	public static float getLinePixelWidth(String s, int nFontSize, boolean bBold) {
		if (s == null)
			return 0;
		// measure is shared. The size and bold are restored afterwards to the default size and not
		// bold.
		synchronized (measure) {
			measure.setTextSize(nFontSize > 0 ? nFontSize : defkey.FONT_SIZE);
			measure.setFakeBoldText(bBold);
			float w = walk(null, measure, s, 0, 0, 0);
			measure.setFakeBoldText(false);
			measure.setTextSize(defkey.FONT_SIZE);
			return w;
		}
	}
}
