package velnerel.lib;

import android.graphics.Movie;
import android.os.SystemClock;

public class GIFPlayer {
	Movie 	gif = null;
	float 	x = 0, y = 0;
	float	w = -1;
	float	h = -1;
	boolean bPlaying = false;
	boolean bLoop = false;
	private long mMovieStart;
	float nPlayTime;
	
	public void prepare(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
	
	public boolean Load(MSR msr, int idx) {
		try {
			setGif(msr.loadChunkMovie(idx));
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}
	
	public void setGif(Movie gif) {
		this.gif = gif;
		bPlaying = false;
		if (gif != null) {
			nPlayTime = gif.duration();
		}
	}
	
	public void	play(boolean loop)
	{
		bLoop = loop;
		bPlaying = true;
		mMovieStart = SystemClock.uptimeMillis();
	}
	
	public void stop()
	{
		synchronized (this) {
			// Clears the movie while holding the same lock that draw uses, so a frame is never
			// drawn half cleared.
			gif = null;
		}
	}
	
	public void draw(Graphics g) {
		synchronized (this) {
			if (gif != null) {
				// Plays at half speed from play(); a looping movie wraps every nPlayTime
				// milliseconds and another stops at its end. Before play it shows its first frame.
				// A zero duration would make the modulo yield NaN, so the frame time would become 0.
				float fTime = bPlaying ? (float)(SystemClock.uptimeMillis() - mMovieStart)*0.5f : 0;
				int time = (int)(bLoop ? fTime % nPlayTime : Math.min(fTime, nPlayTime));
				gif.setTime(time);
				g.save();
				float hp = 1;
				// The frame is scaled evenly to fit the requested height around (x, y); the width
				// argument w is not used.
				if (h > 0) {
					hp = h / gif.height();
				}
				g.scale(hp, hp, x, y);
				gif.draw(g, x, y);
				g.restore();
			}
		}
	}
}
