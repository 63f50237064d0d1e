/*
 * Runs a horizontal news ticker. addNews queues each message with its pixel width and an expiry
 * three minutes ahead. OnPaint scrolls the whole queue from right to left and drops expired items
 * only once they are off screen. Both methods lock the shared news list. OnPaint keeps the
 * animation going by invalidating on every non-empty paint. While items exist it pans up to five
 * sibling controls, and it pans them back when the queue empties.
 */
package velnerel.game.ms3.Google;

import java.util.Iterator;
import java.util.LinkedList;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class CtrlNotification extends CtrlBase {
	static final int INTER_MARGIN = 64;
	float	scroll = 0, oldWidth = 0;
	class article {
		String sNews;
		float dx;
		long tmExpired;
		boolean bShow;
		public article(String news, long expired, float width) {
			sNews = news; tmExpired = expired; dx = width;bShow = true;
		}
	}
	LinkedList<article>	news = new LinkedList<article>();
	float		yShow, yHide;
	
	@Override
	public void OnPaint(Graphics g) {
		g.clearA(0);
		g.setAlpha(128);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setAlpha(255);
		g.drawGradientVLine(width/2, 0, width/2, 1, 0xFFFFD900, 0);
		g.drawGradientVLine(0, 0, width/2, 1, 0, 0xFFFFD900);

		synchronized(news) {
			if(news.isEmpty()) {
				showInfo(false);
				return;
			}
			g.setFontSize(defkey.FONT_SIZE);
			g.setFontColor(0xFFFFFF, -1);
			float waste = 0;
			float tw = 0;
			// drop expired items that have already scrolled out of view
			for(int i = 0; i < news.size(); ) {
				article item = news.get(i);
				if(item.tmExpired < System.currentTimeMillis() && !item.bShow) {
					waste += item.dx;
					news.remove(i);
				} else {
					i++;
					tw += item.dx;
				}
			}
			// Keeps scroll within one cycle of the previous total width (item widths plus a screen
			// width less the margin). This is skipped on the first paint, while oldWidth is still
			// 0.
			if(oldWidth>0) scroll = scroll%(oldWidth + width - INTER_MARGIN);
			oldWidth = tw;
			tw += width - INTER_MARGIN;
			float x = waste;
			for(Iterator<article> it = news.iterator(); it.hasNext(); ) {
				article item = it.next();
				// The item's screen position is its offset x in the strip, shifted left by scroll
				// wrapped into the cycle, starting from the right edge. Example: width 800, x 0
				// and scroll 100 give ox 700.
				float ox = x - scroll%tw + width;
				item.bShow = false;
				if(ox < -item.dx||ox>=width) {x += item.dx; continue; }
				// bShow is true only while ox plus drawColorString's return value, less 5, is
				// above zero. The removal loop deletes an expired item only after this turns
				// false.
				item.bShow = ox + CtrlRichTextBox.drawColorString(g, item.sNews, ox, height/2, 6) - 5 > 0;
				x += item.dx;
			}
			invalidate();
			// Speed grows with the strip length. When tw equals width, scroll advances (1+5)*0.1 =
			// 0.6 per paint.
			scroll += (tw/width + 5) * 0.1f;
			showInfo(true);
		}
	}
	void setVisiblePosition(float y, float yHide) {
		yShow = y; this.yHide = yHide;
	}
	void addNews(String string) {
		setVisible(true);
		GameView.mGameCanvas.setFontSize(defkey.FONT_SIZE);
		synchronized (news) {
			// The stored width includes INTER_MARGIN as the gap before the next item. The font
			// size is set first so the measurement uses the same size OnPaint draws with.
			news.add(new article(string, System.currentTimeMillis() + 3*60*1000, CtrlRichTextBox.getLinePixelWidth(string, 0, false) + INTER_MARGIN));
		}
		invalidate();
	}
	/**
	 * Pans the siblings with IDs 4096 to 4100 by yShow - yHide when show is true, and back to zero
	 * otherwise. Missing siblings are skipped, and it returns at once if there is no parent.
	 */
	void showInfo(boolean show) {
		for(int i=0; i<5; i++) {
			if(parent==null) return;
			CtrlBase info = parent.getChildByID(4096 + i);
			if(info==null) continue;
			CtrlBase plate = info.getPlate();
			if(plate==null) continue;
			if(show) {
				plate.setPan(0, yShow - yHide);
			} else
				plate.setPan(0, 0);
		}
	}
}
