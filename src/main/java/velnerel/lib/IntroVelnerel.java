/*
 * Draws an animated intro: the text beside four translucent bars that swing open around a shared
 * pivot, mirrored below as a fading half-height reflection. The view repaints every frame, and
 * reset restarts the animation clock.
 */
package velnerel.lib;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;

public class IntroVelnerel extends CtrlBase {

	float fBarSize;
	int tick = 0;
	long tStartTime = -1;

	int[] rgbBar = { 0xedf0f9, 0x8df4e9, 0x04d2fc, 0x0463bc };
	float[] rBar = { 0.6f, 0.8f, 1.0f, 1.0f };
	float[] degBar = { 10f, 55f, 90f, 120f };

	public IntroVelnerel() {
	}

	public void reset() {
		tStartTime = -1;
	}

	public void OnPaint(Graphics g) {
		long tNow = SystemClock.uptimeMillis();

		if (tStartTime == -1)
			tStartTime = tNow;

		g.clear(0x000000);

		// One tick per 30 ms; at 300 ms tick is 10, so bar 0 has reached its 10 degree cap while
		// bar 3 is at 40 of 120.
		tick = (int) (tNow - tStartTime) / 30;
		// 컨트롤 크기를 기준으로 조각크기 결정
		float x = width * 0.3f;
		float y = height * 0.5f;
		float r = width / 9f;
		fBarSize = r * 1.25f;

		float rx0 = x - width * 0.1f;
		float ry0 = y + fBarSize * 0.35f;
		g.setFontSize(r);

		g.setFontColor(0xffffff, -1);

		Paint p1 = g.fnt_paint;
		p1.setFakeBoldText(true);
		g.drawString("VelneRel", x, ry0 + fBarSize * 0.15f, 36);
		for (int i = 0; i < 4; i++)
			drawBar(g, i, rx0, ry0);

		// 오브젝트 그림자 그리기
		g.save();
		float y2 = ry0 + 10f;
		// Flips vertically about y2 at half height, so the next text and bars appear as a squashed
		// reflection below that line.
		g.scale(1.0f, -0.5f, 0f, y2);

		g.drawString("VelneRel", x, ry0 + fBarSize * 0.15f, 36);
		for (int i = 0; i < 4; i++)
			drawBar(g, i, rx0, ry0);

		p1.setFakeBoldText(false);

		Shader linearGradient = new LinearGradient(0.0f, ry0 - fBarSize - 1f,
				0.0f, y2, 0xff000000, 0x80000000,
				android.graphics.Shader.TileMode.CLAMP);

		// Drawn under the same flip, so the rectangle lies over the reflection and shades it from
		// opaque black at the far end to half transparent near y2.
		g.default_paint.setShader(linearGradient);
		g.drawRect(0, ry0 - fBarSize - 1f, width, y2,
				g.default_paint);
		g.default_paint.setShader(null);

		g.restore();
		p1.setFakeBoldText(false);
		// Asks for another paint so the animation keeps advancing.
		invalidate();
	}

	private void drawBar(Graphics g, int i, float x, float y) {

		g.save();

		g.setColor(rgbBar[i] | 0x80000000);
		g.translate(x, y);
		g.rotate(-Math.min(tick * (i + 1), degBar[i]));
		g.drawRect(0, -fBarSize * 0.125f, fBarSize * rBar[i], fBarSize * 0.125f,
				g.default_paint);
		g.restore();

	}

}
