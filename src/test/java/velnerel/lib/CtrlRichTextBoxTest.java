/*
 * Tests of CtrlRichTextBox's tag handling and line layout. They draw into a 300x60 bitmap that is
 * created before each test, with the default font size and a white pen. countColor counts the
 * pixels of one exact RGB value, ignoring alpha, so a test can tell which colours the tags drew.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CtrlRichTextBoxTest {
	Graphics g;
	Bitmap bmp;

	@Before
	public void setUp() {
		GameView.mContext = RuntimeEnvironment.getApplication();
		bmp = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		g = new Graphics(bmp);
		g.setFontSize(defkey.FONT_SIZE);
		g.setFontColor(0xFFFFFF, -1);
	}

	int countColor(int rgb) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if ((bmp.getPixel(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	public void colourTagsSetThePenAndAreNotText() {
		// &f with six hex digits sets an RGB pen and &F with a number picks registerdColor by
		// index. Neither adds width, so the drawn width equals that of the plain text "Red green".
		String s = "&fFF0000&Red &F3&green";
		float w = CtrlRichTextBox.drawColorString(g, s, 150f, 30f, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(CtrlRichTextBox.getLinePixelWidth(s, 0, false), w, 0.01f);
		assertEquals(g.getStringPixelLength("Red green"), w, 0.5f);
		// After drawing, the pen keeps the colour of the last tag, index 3 here.
		assertEquals(CtrlRichTextBox.registerdColor[3], g.getFontFgColor());
		assertTrue(countColor(0xFF0000) > 10);
		assertTrue(countColor(CtrlRichTextBox.registerdColor[3]) > 10);
		// escapes draw their character, other tags draw nothing
		assertEquals(g.getStringPixelLength("a&<b"), CtrlRichTextBox.getLinePixelWidth("a&&&,&&k10&b&#3&", 0, false), 0.5f);
	}

	@Test
	public void longTextWrapsAndFillsItsInserts() {
		CtrlRichTextBox rtb = new CtrlRichTextBox(true, 200);
		rtb.setText("short");
		// The short text gives the one-line height; the long text must wrap to more than two lines
		// and more than double that height.
		float h1 = rtb.getActualHeight();
		rtb.setText("A long line of rich text that cannot stay on a single line of two hundred pixels.");
		assertTrue(rtb.lines.size() > 2);
		assertTrue(rtb.getActualHeight() > h1 * 2);

		MSTextFile t = new MSTextFile();
		t.create();
		// Scene 5's line is filled from the arguments: &=0& and &=1& take the strings Ruler and
		// rest, and &#1& takes the number 280 at index 1. Colour tags stay in the lines, and scene
		// 6 is not read.
		t.setText("<5>\n&F6&&=0&&F0& has &#1& turns, &=1&.\n<6>\nnot this\n", false);
		rtb.setNewText(t, 5, new int[] { 0, 280 }, new String[] { "Ruler", "rest" });
		assertEquals("&F6&Ruler&F0& has 280 turns, rest.", String.join("", rtb.lines));
	}
}
