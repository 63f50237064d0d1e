/*
 * Robolectric tests, run in a started game, of text entry through CtrlMessageDlg and CtrlEdit and
 * of CtrlURLButton's link handling. The dialog's edit opens a native EditText from
 * CtrlEdit.keyboard inside the activity's frame. Text set there shows up in the edit's strTitle
 * and reaches OnOK through getInputString. The local tapCtrl taps the centre of a control.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.device.Device;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
	static void tapCtrl(Device d, CtrlBase c) {
		d.tap((int) c.getScreenX(c.x + c.width / 2), (int) c.getScreenY(c.y + c.height / 2));
	}

	@Test
	public void messageDialogReturnsTheTypedTextThroughItsEdit() {
		Device d = Device.start().waitMs(3300).frames(2);
		final String[] got = { "unset" };
		CtrlMessageDlg m = new CtrlMessageDlg("Your name?", "", 8, 3) {
			@Override
			public boolean OnOK() {
				got[0] = getInputString();
				return true;
			}
		};
		d.dlg().addChild(m);
		m.setBounds(80, 200, 320, 0);
		// The second setBounds uses the height the dialog reports after the first one, which had
		// height 0.
		m.setBounds(80, 200, 320, m.getActualHeight());
		m.recalcLayout();
		// a dialog with its input and only OK has the same button row
		assertEquals(m.getActualHeight(), new CtrlMessageDlg("Your name?", "", 8, CtrlMessageDlg.BTN_OK).getActualHeight(), 0);
		((velnerel.game.ms3.Google.MS3) d.view).nScene = 1;
		m.edit.beginEdit(5, 5);
		d.frames(2);
		EditText et = (EditText) CtrlEdit.keyboard.instance;
		assertSame(d.activity.frame, et.getParent());
		m.edit.bActivated = true;
		et.setText("Hero");
		assertEquals("Hero", m.edit.strTitle);
		// the length filter refuses what goes past 8, and a second newline in a row is dropped
		et.append("abcdefgh");
		assertEquals("Heroabcd", et.getText().toString());
		et.setText("a\n");
		et.append("\n");
		assertEquals("a\n", et.getText().toString());
		et.setText("Hero");
		tapCtrl(d, m.getChildByID(CtrlMessageDlg.BTN_OK));
		assertEquals("Hero", got[0]);
		// An empty edit gives null from getInputString, not an empty string.
		et.setText("");
		tapCtrl(d, m.getChildByID(CtrlMessageDlg.BTN_OK));
		assertNull(got[0]);

		// a tap on the "r" puts the cursor before it
		et.setText("Hero");
		d.frames(2);
		CtrlEdit e = m.edit;
		// xR is the view's left edge plus the widths of 'H' and 'e' plus half the width of 'r', so
		// the expected cursor index is 2.
		float xR = e._rcView.left + e.getCharPixelLength('H') + e.getCharPixelLength('e') + e.getCharPixelLength('r') / 2;
		d.tap((int) e.getScreenX(e.x + xR), (int) e.getScreenY(e.y + e._rcView.top + 2));
		assertEquals(2, e.posCursor);
	}

	@Test
	public void urlButtonsOpenLinksOrHandTheirPathOn() {
		Device d = Device.start().frames(2);
		CtrlURLButton b = new CtrlURLButton();
		b.strURL = "http://example.org/page";
		// With no handler, a click starts an activity whose data is the URL. Once a handler is
		// registered, the next click's path goes to that handler and no activity is started.
		b.onClickListener.onClick(b);
		Intent i = shadowOf(d.activity).getNextStartedActivity();
		assertEquals("http://example.org/page", i.getDataString());
		final String[] link = { null };
		b.registerInternalLinkHandler(url -> link[0] = url);
		b.strURL = "Nation/View.asp?id=3";
		b.onClickListener.onClick(b);
		assertEquals("Nation/View.asp?id=3", link[0]);
		assertNull(shadowOf(d.activity).getNextStartedActivity());
	}
}
