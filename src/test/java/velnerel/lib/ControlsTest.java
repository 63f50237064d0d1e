/*
 * Unit tests of the control tree: input routing, dirty-area reporting, menu parsing, and the
 * painting of a list row and a button. Probe is a CtrlBase that paints nothing and counts the
 * pointer presses and keys it gets, so a test can see which controls an input reached. setUp gives
 * GameView the Robolectric application as its context before any control is made.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	@Before
	public void setUp() {
		GameView.mContext = RuntimeEnvironment.getApplication();
	}

	/** A control that counts the presses and keys it is given. */
	static class Probe extends CtrlBase {
		/**
		 * The asserts read these counters; bTakeAll is what pointerPressed returns.
		 */
		int nPressed, nKeys;
		boolean bTakeAll;

		@Override
		public void OnPaint(Graphics g) {
		}

		@Override
		protected boolean pointerPressed(int px, int py) {
			nPressed++;
			return bTakeAll;
		}

		@Override
		protected boolean keyPressed(int keyCode) {
			nKeys++;
			return false;
		}
	}

	@Test
	public void inputGoesToTheChildUnderItAndKeysToEveryChild() {
		Probe root = new Probe(), left = new Probe(), right = new Probe();
		root.setBounds(0, 0, 200, 50);
		root.addChild(left).setBounds(0, 0, 100, 50);
		root.addChild(right).setBounds(100, 0, 100, 50);
		right.bTakeAll = true;
		// The first argument packs the same point as the next two: y = 25 shifted left by 12
		// (102400) and x = 50 in the low bits, together with the 0x02000000 flag. The point lies
		// in left, which spans x 0..100, so only left counts a press, even though right would
		// accept every press.
		root.onInput(0x02000000 | 25 << 12 | 50, 50, 25);
		assertEquals(1, left.nPressed);
		assertEquals(0, right.nPressed);
		// Both children return false from keyPressed, and the key reaches each of them.
		root.onInput(4);
		assertEquals(1, left.nKeys);
		assertEquals(1, right.nKeys);

		// a control put before the first child becomes the first child
		Probe first = new Probe();
		first.insertBefore(left);
		assertSame(first, root.getChildByIndex(0));
		assertSame(left, first.getNext());
	}

	@Test
	public void dirtyAreasAreReportedOnScreenAndALeafRepaintsWhenScheduled() {
		Probe root = new Probe(), child = new Probe();
		root.setBounds(0, 0, 200, 100);
		root.addChild(child).setBounds(30, 40, 50, 20);
		child.invalidate();
		// The child sits at 30,40 inside a root at 0,0, so its screen rectangle starts at 30,40.
		RectF rc = child.getInvalidScreenRect();
		assertEquals(30, rc.left, 0);
		assertEquals(40, rc.top, 0);

		// Emptying rcInvalid by hand makes the control valid, and scheduleNextInvalidate(0) must
		// mark it dirty again straight away.
		child.rcInvalid.setEmpty();
		assertTrue(child.isValid());
		child.scheduleNextInvalidate(0);
		assertFalse(child.isValid());
	}

	@Test
	public void menuListsEndAtTheirLastSlashAndRowsAreCountedAsPainted() throws InterruptedException {
		// a list that never ended would keep its thread counting
		int[] nCount = { -1 };
		// The count runs on a daemon thread that is joined for at most 5 s. A parse that loops
		// leaves nCount at -1 and fails the assert without hanging the run.
		Thread t = new Thread(() -> nCount[0] = new CtrlMenu("Yes/No/", 0, 0, 0, 0, 300, 64).getMenuCount());
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertEquals(2, nCount[0]);
		// two 50-wide icons fill a 100-wide menu in one row
		CtrlMenu icons = new CtrlMenu("A/B//", 0, CtrlMenu.FIXED_ICON, 0, 0, 100, 64);
		assertEquals(64, icons.getActualHeight(), 0);
	}

	@Test
	public void aRowWithoutTextIsPainted() {
		CtrlList list = new CtrlList(32, 4);
		list.setBounds(0, 0, 200, 100);
		// A row with neither image nor text is added and painted; painting must not throw, and the
		// row's text stays null.
		list.addLine((Image) null, null);
		list.OnPaint(new Graphics(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		assertNull(list.getText(0));
	}

	@Test
	public void anEnabledButtonDrawsItsIconWithoutTheGreyFilter() {
		BitmapDrawable icon = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		CtrlButton b = new CtrlButton(icon, false);
		b.setBounds(0, 0, 40, 40);
		Graphics g = new Graphics(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		// Painting while disabled sets a colour filter on the icon drawable, and painting again
		// after enabling must remove it.
		b.setEnable(false);
		b.OnPaint(g);
		assertNotNull(icon.getColorFilter());
		b.setEnable(true);
		b.OnPaint(g);
		assertNull(icon.getColorFilter());
	}
}
