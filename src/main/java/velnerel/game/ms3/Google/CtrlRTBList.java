/*
 * Implements an accordion list in which each row shows a title and, when selected, expands to show
 * its string contents in one shared rich text box below the title. Row heights are measured while
 * painting: nMinHeight and nMaxHeight are updated there, and bRecalcLayout is set whenever either
 * changes. getActualHeight sums these heights, using the expanded height only for the selected
 * row. The selected row grows toward its full height over several paints, and selecting it again
 * collapses it.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlRTBList extends CtrlList {
	public CtrlRTBList(int rows, int cols) {
		super(rows, cols);
		// -1 means the box holds no row's contents yet, so the first expansion always loads text.
		RTB.nSelect = -1;
		RTB.setProperty(false, true);
	}
	public void addLine(String msg, String data) {
		addLine(0, null, msg, data);
	}
	public void addTitle(int rgb, String msg, Object data) {
		addLine(rgb, null, msg, data);
	}
	public void setContents(int nRow, String data) {
		setObject(nRow, data);
	}
	@Override
	public CtrlBase setBounds(float x, float y, float w, float h) {
		// The text box follows the list's width, 8 px narrower to match the row inset.
		RTB.setBounds(0, 0, w - 8, h);
		return super.setBounds(x, y, w, h);
	}
	@Override
	public synchronized float getActualHeight() {
		int k = 0;
		yTotal = 0;
		for( RowElement r: line ) {
			yTotal += (k++!=nSelect)?r.nMinHeight:r.nMaxHeight;
		}
		return yTotal;
	}

	@Override
	protected void _paintLine(Graphics g, RowElement r, int nLine, int X, int Y) {
		float h = 0;
		float xRTBh = 0;
		if(nLine!=nSelect)
			r._height = r.nMinHeight;
		else {
			// Animates the expansion: _height approaches nMaxHeight, and the list keeps repainting
			// and recalculating layout until it arrives.
			r._height = MathExt.approach(r._height, r.nMaxHeight, 0.5f, 1);
			if(r._height!=r.nMaxHeight) {
				invalidate();
				bRecalcLayout = true;
			}
			
		}
		g.save();
		g.setFontFgColor(0xFFFFFF);
		g.setFontSize(defkey.FONT_SIZE);
		g.clipRect(X, Y, width, r._height);
		X += 4;
		if(r.str != null) {
			if( nLine == nSelect ) {
				g.setColor(0xA0A0A0);
				g.setFontColor(0xFFFFFF, -7);
				g.fillRoundRect(X, Y + 4, width - 8, nCellHeight-8);
			} else {
				final int rgb = 0x00A0A0A0;
				g.setFontColor(0, -1);
				g.fillTitleRect(X, Y + 4, width - 8, nCellHeight-8, rgb);
			}
			CtrlRichTextBox.drawColorString(g, r.str, X + 16, nCellHeight / 2 + Y, 6);
			h = nCellHeight;
		}

		// the selected row shows its contents below the title
		if( nLine == nSelect && r.obj!=null ) {
			// The shared box is reloaded and remeasured only when a different row becomes
			// selected.
			if( RTB.nSelect!=nSelect ) {
				RTB.setText((String) r.obj);
				RTB.nSelect=nSelect;
				RTB.setBounds(0, 0, width - 8, RTB.getActualHeight());
			}
			RTB.OnEmbededDraw(g, X, Y + h);
			// Extra height for the expanded part: the box height plus a 10 px gap.
			xRTBh = (int)RTB.height + 10;
		}
		float nMinHeight = Math.max(h, nCellHeight);
		if(r.nMinHeight!=nMinHeight) {
			bRecalcLayout = true;
			r.nMinHeight = nMinHeight;
		}
		if(r.nMaxHeight!=(r.nMinHeight + xRTBh)) {
			bRecalcLayout = true;
			r.nMaxHeight = r.nMinHeight + xRTBh;
		}
		g.restore();
	}

	@Override
	public boolean OnSelChange(int sel) {
		// Selecting the selected row again clears the selection. Returns true only when a row is
		// now selected.
		if( nSelect==sel ) nSelect = -1;
		else nSelect = sel;
		return( nSelect==sel );
	}

	CtrlRichTextBox RTB = new CtrlRichTextBox(true);
}
