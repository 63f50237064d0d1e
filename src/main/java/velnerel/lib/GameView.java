/*
 * Hosts the game's OpenGL surface and the device services the game calls into. The renderer thread
 * calls setMetrics when the surface size changes, which fixes the logical screen and its scale
 * factors. Each frame, the renderer calls the OnDraw hook, then hands queued touch codes from
 * keyRing to DraggingAnchor or keyPressed. Those codes are packed on the UI thread by
 * onTouchEvent. Sound effects, one music player, text-to-speech and a simple state stack keep
 * their own fields. Dialogs, browsing and purchases are posted as numbered messages to the
 * activity's Handler.
 */
package velnerel.lib;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import velnerel.game.ms3.Google.PNGList;
import velnerel.game.ms3.Google.R;

/**
 * The constructor must run first, because it stores the static mContext, mHandler and
 * mSurfaceHolder that the static helpers below read.
 */
public class GameView extends GLSurfaceView implements SurfaceHolder.Callback {

	/**
	 * Receives the numbered requests sent by showBriefMsg, showPurchaseDialog and the other
	 * request helpers.
	 */
	public static Handler mHandler;
	public static SurfaceHolder mSurfaceHolder;
	public static GLGraphics mGameCanvas;
	public static Context mContext;
	public PNGList png = new PNGList();
	/**
	 * Logical units per physical pixel, set in recalcLayout as ASW / width and ASH / height; touch
	 * coordinates are multiplied by these.
	 */
	public static float rX = 1;
	public static float rY = 1;
	public static int cx;
	public static int cy;

	/**
	 * Logical screen size the game draws in; recalcLayout may narrow ASW, while ASH stays 800.
	 */
	public static int ASW = 480;
	public static int ASH = 800;
	public static int HANFONT_WIDTH = 11;
	public static int ENGFONT_WIDTH = 6;
	public static int FNT_HEIGHT;
	public RectF orgRect = null;
	public Image imgWait = null;

	public long tLastTime = 0;
	public long fps = 0;
	/**
	 * Starts true, and while it is true onDrawFrame returns at once, so nothing is drawn or
	 * dispatched until it is cleared.
	 */
	public static boolean bRunLock = true;
	public static boolean bOnPurpose;

	KeyguardManager km = null;
	
	public static boolean bLowBatteryUseOnBoot;

	MSRenderer renderer = null;
	float fLastFPS = 0;
	long tTick = 0;
	long oFPS = 0;

	public GameView(Context context, Handler h) {
		super(context);
		setEGLConfigChooser(false);

		this.renderer = new MSRenderer();
		this.setRenderer(renderer);


		mContext = context;
		mHandler = h;
		mSurfaceHolder = this.getHolder();
		km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
		mSurfaceHolder.addCallback(this);
	}

	/**
	 * 1000 / 25 gives 40 ms, the period of a 25 frames-per-second rate.
	 */
	static final long SPF = (1000/25); //ms per frame
	

	/**
	 * Logs at most once a second: frames counted by onDrawFrame since the last log, times 1000,
	 * over the elapsed ms; for example 52 frames in 1040 ms gives 50.
	 */
	void drawFPS(Graphics g)
	{
		long t = SystemClock.uptimeMillis();
		if (t > tTick + 1000)
		{
			long f=fps;
			fLastFPS = (f - oFPS) * 1000f / (float)(t-tTick); 
			oFPS=f;
			tTick = t;
			Log.d("velnerel.lib", "fps " + (Math.ceil(fLastFPS*100)/100f));
		}
	}

	private Bitmap mBackBuffer;
	/**
	 * Runs from onSurfaceChanged and rebuilds state only when the size differs from actRect, so a
	 * repeated call with the same size keeps the current canvas.
	 */
	void setMetrics(int width, int height)
	{
		if (mBackBuffer == null || actRect == null || actRect.width() != width || actRect.height() != height)
		{
			// The small 32x32 bitmap only backs the GLGraphics object; the drawing size comes from
			// scale2Screen in recalcLayout.
			mBackBuffer = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
			mGameCanvas = new GLGraphics(mBackBuffer);
			mGameCanvas.drawRGB(0, 0, 0);
			mGameCanvas.setFontSize(defkey.FONT_SIZE);
			HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
			ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
			// actRect must be set before ResetWindow and recalcLayout, since both read it.
			actRect = new Rect(0, 0, width, height);
			ResetWindow();
			recalcLayout(false);
		}
	}

	/**
	 * Rounds up to a power of two through log base 2; for example 100 gives log2 near 6.64,
	 * ceiling 7, result 128.
	 */
	int _getPower(int a)
	{
		return (int)Math.pow(2, Math.ceil(Math.log(a)/ Math.log(2)));
	}

	/**
	 * Scales the canvas from the logical ASW x ASH space to the surface and derives the ratios and
	 * logical centre that touch handling and drawing use.
	 */
	public void recalcLayout(boolean bStatusBar)
	{
		float fX = actRect.width();
		float fY = actRect.height();

		// Only with bStatusBar set and a width-to-height ratio under 800:480 is ASW recomputed;
		// for example 720x1280 gives 800 * 720 / 1280 = 450.
		if (bStatusBar && fX * 480 < fY * 800)
			ASW = (int) (ASH * fX / fY);

		orgRect = new RectF(0, 0, ASW, ASH);
		mGameCanvas.scale2Screen(fX/ASW, fY/ASH);
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
		FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;
		// For a 720x1280 surface with ASW 450, rX is 450 / 720 = 0.625 and rY is 800 / 1280 =
		// 0.625.
		GameView.rX =ASW / fX;
		GameView.rY = ASH / fY;
		GameView.cx = ASW / 2;
		GameView.cy = ASH / 2;
	}

	public void OnPause()
	{
		MidiPause(true);
	}

	/**
	 * Music resumes only when the keyguard is absent or not restricting input, so it stays paused
	 * behind a lock screen.
	 */
	public void OnResume()
	{
		km = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (km == null || !km.inKeyguardRestrictedInputMode())
			MidiPause(false);
	}

	public void OnStart()
	{
	}
	
	public void OnStop(){
		
	}
	
	public void OnRestart()
	{
	}
	
	/**
	 * Stops and shuts down the shared speech engine and clears it so that initVoiceEngine can
	 * build a new one.
	 */
	public void OnDestroy(){
		if(mTts != null)
		{
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
	}

	// ====================== get Delta T of frame  ==========================
	private long _dt;

	public long getDT()
	{
		return _dt;
	}

	// ====================== hook functions  ====================
	public synchronized void OnDraw(Graphics g){};
	public void keyPressed(int keyCode)
	{
	}

	public void keyRepeated(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
	}

	public boolean onBackPressed()
	{
		return false;
	}

	// ===================// Running task  ===========================

	public class KillProcess extends AsyncTask<List<String>, Void, Boolean>
	{
		/**
		 * Scans running process names case-insensitively for any listed word. On the first match
		 * it posts the warning dialog to the UI thread and stops scanning. It returns true in
		 * every case, and any exception ends the scan quietly. mContext must be an ArmActivity for
		 * the cast to work.
		 */
		@Override
		protected Boolean doInBackground(List<String>... params)
		{
			List<String> apps = params[0];
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> pp = am.getRunningAppProcesses();
			try
			{
				for (ActivityManager.RunningAppProcessInfo p : pp)
				{
					String ps = p.processName.toUpperCase(Locale.ENGLISH);
					for (String k : apps)
					{
						if (ps.contains(k.toUpperCase(Locale.ENGLISH)))
						{
							((ArmActivity) mContext).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ArmActivity.resMsg = getString(R.string.warning_macro);
									((ArmActivity) mContext).showDialog(0);
								}
							});
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
			}

			return true;
		}
	}

	/**
	 * Matches process names by case-insensitive substring against both lists; a null list skips
	 * its filter, and a null process list ends the call at once. For each process the filtering
	 * leaves bDo false, all its packages are passed to killBackgroundProcesses.
	 */
	public static void killBackgroundProcess(List<String> kills, List<String> notkills)
	{
		ActivityManager ams = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pps = ams.getRunningAppProcesses();
		if (pps == null) return;
		for (ActivityManager.RunningAppProcessInfo pp : pps)
		{
			String ps = pp.processName.toUpperCase(Locale.ENGLISH);
			boolean bDo = true;
			if (kills != null)
			{
				bDo = false;
				for (String k : kills)
				{
					if (ps.contains(k.toUpperCase(Locale.ENGLISH)))
					{
						bDo = true;
						break;
					}
				}
			}
			if (bDo && notkills != null)
			{
				for (String k : notkills)
				{
					if (ps.contains(k.toUpperCase(Locale.ENGLISH)))
					{
						bDo = false;
						break;
					}
				}
			}
			if (!bDo)
			{
				for (String pkg : pp.pkgList)
				{
					ams.killBackgroundProcesses(pkg);
				}

			}

		}
	}
	
	/**
	 * Returns true at most once per interval and stores the current time when it does; for example
	 * minute 5 needs 300000 ms since the stored "Last Shown" value, and with nothing stored the
	 * stored time is 0, so the first call is true.
	 */
	public boolean isAdExpired(int minute){
		SharedPreferences ad = mContext.getSharedPreferences(mContext.getPackageName() + ".AdInfo",0);
		if(ad.getLong("Last Shown",0) + minute * 60000 <=System.currentTimeMillis()){
			SharedPreferences.Editor edit = ad.edit();
			edit.putLong("Last Shown", System.currentTimeMillis());
			edit.commit();
			return true;
		}
		else
			return false;
	}

	// ================= Sounds interfaces

	public void playEffect(String resName)
	{
		// getIdentifier yields 0 for an unknown name, and playEffect(int) ignores id 0.
		playEffect(mContext.getResources().getIdentifier(resName.trim(), "raw", mContext.getPackageName()));
	}

	/**
	 * Each finished effect is dropped from playedMP and released, so playedMP only holds players
	 * that have not yet completed.
	 */
	static final MediaPlayer.OnCompletionListener fxEndListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			synchronized (playedMP)
			{
				playedMP.remove(mp);
			}
			mp.stop();
			mp.release();
		}
	};

	static final MediaPlayer.OnPreparedListener mpPrepareListener = new MediaPlayer.OnPreparedListener()
	{

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			mp.start();
		}
	};

	static final MediaPlayer.OnVideoSizeChangedListener mpVSCListener = new MediaPlayer.OnVideoSizeChangedListener()
	{

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
		}
	};

	/**
	 * Holds a reference to each effect player still playing; guarded by its own lock because the
	 * completion listener runs on a different thread.
	 */
	static ArrayList<MediaPlayer> playedMP = new ArrayList<MediaPlayer>();

	/**
	 * Each call creates its own player, so effects can overlap. A null or failed create returns
	 * without sound. A failure after create stops and releases the player.
	 */
	public static void playEffect(Context context, int idAudio, int volFx)
	{
		MediaPlayer mp;
		float volume;
		try
		{
			mp = MediaPlayer.create(context, idAudio);
			// volFx runs 0 to 100 and is scaled to MediaPlayer's 0 to 1 range; 50 gives 0.5.
			volume = (float) volFx / 100f;
			if (mp == null) return;
		}
		catch (Exception e)
		{
			return;
		}
		try
		{
			if (mpPrepareListener != null)
				mp.setOnPreparedListener(mpPrepareListener);
			if (mpVSCListener != null)
				mp.setOnVideoSizeChangedListener(mpVSCListener);

			mp.setVolume(volume, volume);
			synchronized (playedMP)
			{
				playedMP.add(mp);
			}
			// The completion listener is attached before start, so even a clip that ends at once
			// is released; list access is synchronized because completion arrives on another
			// thread.
			if (fxEndListener != null)
				mp.setOnCompletionListener(fxEndListener);
			mp.start();
		}
		catch (Exception e)
		{
			mp.stop();
			mp.release();
		}

	}

	/**
	 * Uses the instance volume volFX; id 0 means no resource and plays nothing.
	 */
	public void playEffect(int resID)
	{
		if (resID == 0) return;
		playEffect(mContext, resID, volFX);
	}

	// ================= MIDI PLAYER 
	public int ridLast = -1;

	/**
	 * A null name stops the current music instead of playing.
	 */
	public void playMMFRaw(String resName,boolean mult)
	{
		if (resName == null)
		{
			MidiStop();
			return;
		}

		playMMFRaw(mContext.getResources().getIdentifier(resName.trim(), "raw", mContext.getPackageName()),mult);
	}

	MediaPlayer mp = null;

	/**
	 * Plays one music track through the single field mp, replacing any earlier track. A repeating
	 * track loops with no completion listener. A one-shot track gets onMMFCompleted, so queued
	 * tracks in mmfseq follow it.
	 */
	public void playMMFRaw(int rid, boolean repeat)
	{
		// While the keyguard restricts input no music starts.
		if (km!= null)
		{
			if (km.inKeyguardRestrictedInputMode()) return;
		}
		// Asking again for the same looping track while it is still playing keeps it running
		// instead of restarting it from the beginning.
		if (repeat)
		{
			if (ridLast == rid)
			{
				if (mp != null && mp.isPlaying()) return;
			}
		}
		// The old player is stopped and released before a new one replaces it.
		if (mp != null) MidiStop();
		try
		{
			mp = MediaPlayer.create(mContext, rid);
		}
		catch (Exception e)
		{
			ridLast = -1;
			return;
		}

		ridLast = rid;
		try
		{
			if (mpPrepareListener != null)
				mp.setOnPreparedListener(mpPrepareListener);
			if (mpVSCListener != null)
				mp.setOnVideoSizeChangedListener(mpVSCListener);
			mp.setLooping(repeat);
			if (!repeat && onMMFCompleted != null) mp.setOnCompletionListener(onMMFCompleted);
			this.setVolume(volMusic);
			mp.start();
		}
		catch (Exception e)
		{
			// A failed one-shot start still runs the completion handler, so the queue moves on to
			// its next track instead of stalling.
			if (!repeat)
			{
				if (onMMFCompleted != null)
					onMMFCompleted.onCompletion(mp);
			}
		}
	}

	/**
	 * add pushes on top and pop takes the top, so tracks play newest first: AddMMFSeq(a) then
	 * AddMMFSeq(b) plays b, then a.
	 */
	Stack<Integer> mmfseq = new Stack<Integer>();

	public void AddMMFSeq(int resID)
	{
		mmfseq.add(resID);
	}

	/**
	 * The mp parameter here is the finishing player and shadows the field of the same name.
	 */
	MediaPlayer.OnCompletionListener onMMFCompleted = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (!mmfseq.isEmpty())
			{
				// The next track is started at once; playMMFRaw's MidiStop stops and releases the
				// finished player, so it is released here only when nothing follows.
				playMMFRaw(mmfseq.pop(), false);
			}
			else if (mp != null)
			{
				mp.stop();
				mp.release();
			}
		}
	};

	/**
	 * Exceptions such as calling start or pause in a bad player state are ignored.
	 */
	public void MidiPause(boolean bPause)
	{
		if (mp != null)
		{
			try
			{
				if (bPause)
					mp.pause();
				else
					mp.start();
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * mp is cleared even when stop or release throws, so later calls see no player.
	 */
	public void MidiStop()
	{
		if (mp != null)
		{
			try
			{
				mp.stop();
				mp.release();
			}
			catch (Exception e)
			{

			}
			mp = null;
		}
	}

	AudioManager am = null;

	/**
	 * Applies to the music player only; vol 0 to 100, so 80 becomes 0.8.
	 */
	public void setVolume(float vol)
	{
		if (mp == null) return;

		float volume = vol / 100f;
		mp.setVolume(volume, volume);
	}

	public int getVolume(boolean bIsMusic)
	{
		return bIsMusic ? volMusic : volFX;
	}

	// ======================== Text to Speech.	
	private static TextToSpeech mTts = null;
	protected static boolean bText2Speech = true;
	static String strSpeaking = null;
	static Stack<String> stkStrHelp = new Stack<String>();

	/**
	 * Creates the shared engine once. If init reports failure, the engine is shut down and mTts is
	 * cleared again. All later speech calls return early while mTts is null.
	 */
	public void initVoiceEngine()
	{
		if (mTts == null)
		{
			try
			{
				mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener()
				{
					@Override
					// Release the engine if initialization failed
					public void onInit(int status)
					{
						if (status != TextToSpeech.SUCCESS)
						{
							mTts.stop();
							mTts.shutdown();
							mTts = null;
						}
					}
				});

				// Tries each installed engine in turn and stops at the first that accepts Korean;
				// if none does, the last engine tried stays selected.
				if (android.os.Build.VERSION.SDK_INT >= 14)
				{
					List<TextToSpeech.EngineInfo> ets = mTts.getEngines();
					for (TextToSpeech.EngineInfo et : ets)
					{
						mTts.setEngineByPackageName(et.name);
						if (canSpeakLocale(Locale.KOREA)) break;
					}
				}	

			}
			catch (Exception e)
			{
				Log.e("velnerel.lib", "TTS initialization failed." + e.toString());
			}
		}
	}

	/**
	 * Checking also switches the engine to Korean, because setLanguage both tests and sets the
	 * language.
	 */
	public boolean canSpeakLocale()
	{
		int result;
		if (mTts == null) return false;
		if ((result = mTts.setLanguage(Locale.KOREA)) == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { return false; }
		return true;
	}
	
	public boolean canSpeakLocale(Locale l)
	{
		int result;
		if (mTts == null) return false;
		if ((result = mTts.setLanguage(l)) == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { return false; }
		return true;
	}

	/**
	 * Returns str unchanged so that callers can pass text through while it is spoken.
	 */
	public static String doSpeech(String str, boolean bFlush)
	{
		return doSpeech(str, Locale.KOREA, bFlush);
	}

	public static void stopSpeech()
	{
		if (mTts == null || !bText2Speech) return;
		mTts.stop();
	}

	public static boolean isSpeaking()
	{
		if (mTts == null) return false;
		return mTts.isSpeaking();
	}
	
	public static void AddHelpMessage(String str)
	{
		stkStrHelp.add(str);
	}

	public static void AddHelpMessage(int res_id)
	{
		stkStrHelp.add(getString(res_id));
	}

	/**
	 * Called once per frame by the renderer. Messages leave in the order they were added, because
	 * remove(0) takes the oldest. Each waits until no speech is playing.
	 */
	static void ShowHelpMessage()
	{
		if (stkStrHelp.isEmpty() || isSpeaking()) return;
		showBriefMsg(stkStrHelp.remove(0));
	}

	public static String doSpeech(String str, Locale lc, boolean bFlush)
	{
		try
		{
			if (str == null || mTts == null || !bText2Speech) return str;
			// Locales are compared by identity, so an equal but distinct Locale object still
			// triggers setLanguage.
			if (lc != mTts.getLanguage())
			{
				int result;
				if ((result = mTts.setLanguage(lc)) == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
				{
					return str;
				}
			}
			// The same text is not queued again while it is still being spoken.
			if (mTts.isSpeaking() && str.equals(strSpeaking))
					return str;
			mTts.speak(str, bFlush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
			strSpeaking = str;
		}
		catch (Exception e)
		{
			Log.d("velnerel.lib", "TTS failed." + e.toString());
		}
		return str;
	}

	/**
	 * Matches case-insensitively in the default locale; a process whose name contains ps counts as
	 * running.
	 */
	public static boolean isNamedProcessRunning(String ps)
	{
		if (ps == null) return false;
		ps = ps.toUpperCase();
		final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++)
		{
			String s = procInfos.get(i).processName.toUpperCase();

			if (ps.equals(s)) return true;
			if (s.contains(ps)) return true;
		}
		return false;
	}

	public static String getVersionName()
	{
		if (mContext == null)
			return "";

		String versionName;
		try
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			versionName = "not Found";
		}

		return versionName;
	}

	public static String getVersionCode()
	{
		if (mContext == null)
			return "";

		String versionCode;
		try
		{
			versionCode = Integer.toString(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			versionCode = "not Found";
		}

		return versionCode;
	}

	public static String getString(int res_string_id)
	{
		return mContext.getResources().getString(res_string_id);
	}

	public static String getString(int res_string_id, Object... args)
	{
		return mContext.getResources().getString(res_string_id, args);
	}

	public static String[] getStringArray(int res_string_id)
	{
		return mContext.getResources().getStringArray(res_string_id);
	}

	/**
	 * Returns 0 for a null or empty name, as getIdentifier does for an unknown one.
	 */
	public static int findID(String text_res_id)
	{
		if (text_res_id == null || text_res_id.length() == 0) return 0;
		return mContext.getResources().getIdentifier(text_res_id, "string", mContext.getPackageName());
	}
	
	/**
	 * An unknown name turns into id 0, which getString(int) passes to the resources lookup.
	 */
	public static String getString(String text_res_id)
	{
		if (text_res_id == null || text_res_id.length() == 0) return "";
		return getString(mContext.getResources().getIdentifier(text_res_id, "string", mContext.getPackageName()));
	}

	public static boolean isInstalledPackage(String str)
	{
		try
		{
			mContext.getPackageManager().getPackageInfo(str, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	public static void doVibration(int millisec)
	{
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millisec);
	}

	/**
	 * Picks the best enabled provider for coarse, low-power fixes and returns its cached last fix,
	 * which can be null; no enabled provider gives null.
	 */
	public static Location getLocation()
	{
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		String bestprovider = locationManager.getBestProvider(criteria, true);
		if (bestprovider == null) return null;
		return locationManager.getLastKnownLocation(bestprovider);
	}
	static Geocoder m_Geocoder = null;
	/**
	 * The first parameter is longitude and the second latitude; getFromLocation takes them in the
	 * reverse order.
	 */
	public static String getAddress(double long_, double lat)
	{
		if(android.os.Build.VERSION.SDK_INT < 9) return "";
		try
		{
			if (!Geocoder.isPresent()) return "";
			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext,Locale.getDefault());

			// Only the first match is used, and its country name is returned, or an empty string
			// if it has none.
			List<Address> listAddresses = m_Geocoder.getFromLocation(lat, long_, 1);
			if (listAddresses != null && listAddresses.size() > 0)
			{
				Address ad = listAddresses.get(0);
				String cName = ad.getCountryName();
				ad.getLocality();
				if (cName == null) cName = "";
				return cName;

			}
		}
		catch (Exception e)
		{
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
			return "";
		}
		return "";
	}

	/**
	 * Returns "KR" when the platform is below API 9, no geocoder is present, the lookup fails or
	 * finds nothing.
	 */
	public static String getCountryCode(double long_, double lat)
	{
		if(android.os.Build.VERSION.SDK_INT < 9) return "KR";
		try
		{
			if (!Geocoder.isPresent()) return "KR";

			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext, Locale.getDefault());

			List<Address> listAddresses = m_Geocoder.getFromLocation(lat, long_, 1);
			if (listAddresses != null && listAddresses.size() > 0)
			{
				Address ad = listAddresses.get(0);
				return ad.getCountryCode();
			}
		}
		catch (Exception e)
		{
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
			return "KR";
		}

		return "KR";
	}

	// Requests to the activity's handler; the message code selects the action.
	public static void showBriefMsg(CharSequence str)
	{
		// Message code 0 shows the text; it is also spoken, flushing any queued speech.
		mHandler.sendMessage(Message.obtain(mHandler, 0, str));
		doSpeech((String) str, true);
	}
	
	public static void showBriefMsg(int resID)
	{
		showBriefMsg(getString(resID));
	}
	
	public static void showMessageBox(CharSequence str)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 107, str));
	}
	

	public static void showPurchaseDialog(Object c_item)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 1, c_item));
	}

	public static void goSearch()
	{
		mHandler.sendMessage(Message.obtain(mHandler, 3));
	}

	public static void goDownload(String url)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 4, url));

	}

	public static void updateGameCenter(ArmActivity.GameCenterData gdata)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 5, gdata));
	}

	public static void callPhone(String str)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 100, str));
	}

	public static void showKeyboard(ResultReceiver rcv)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 103, rcv));
	}

	public static void openGallery(MSUriReciever rcv)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 104, rcv));
	}

	public static void takePicture(MSUriReciever rcv)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 105, rcv));
	}

	public static void goURL(String url)
	{
		mHandler.sendMessage(Message.obtain(mHandler, 106, url));
	}

	public static boolean bDrawWaitCursor = false;
	public static float fWaitProgress = 0;
	public static float fTobeProgress = 0;

	/**
	 * Sets only the target; onDrawFrame eases fWaitProgress toward it, so the cursor keeps drawing
	 * after hiding until the two values meet.
	 */
	public static void showWaitCursor(boolean bShow)
	{
		if (bShow)
		{

			fTobeProgress = 100.0f;
		}
		else
		{
			fTobeProgress = 0;
		}
		bDrawWaitCursor = bShow;
	}

	// ============== State apis

	public int nGameState = 0x0;

	public void callState(int nState)
	{
		// Pushes the current state before switching; nUpperGameState has 9 slots, so a tenth
		// nested call without a return goes past the array.
		nUpperGameState[nStateStackPos++] = nGameState;
		nGameState = nState;
	}

	public void resetState(int nState)
	{
		nStateStackPos = 0;
		nGameState = nState;
	}

	public void resetStateStack()
	{
		nStateStackPos = 0;
	}

	public boolean isRoot()
	{
		return nStateStackPos == 0;
	}

	/**
	 * Pops the state saved by callState; with nothing saved the state becomes 512.
	 */
	public void returnState()
	{
		if (nStateStackPos > 0)
		{
			nGameState = nUpperGameState[--nStateStackPos];
		}
		else nGameState = 512; // nothing to return to
	}

	/**
	 * Replaces the state without saving it; bReset also discards every saved state.
	 */
	public void jumpState(int nState, boolean bReset)
	{
		nGameState = nState;
		if (bReset) nStateStackPos = 0;
	}

	public int nLastGameState = -1;

	public int nScene = 0;
	public int nSelect = 0;

	public int volMusic = 50;
	public int volFX = 50;

	/**
	 * Saved states for callState and returnState, with nStateStackPos as the count in use.
	 */
	public int[] nUpperGameState = new int[9];
	public int nStateStackPos = 0;

	long tMacroKilled = 0;

	/**
	 * Launches the background scan at most once per 30000 ms and returns false on every path.
	 */
	public boolean quitOnProcess(List<String> procs)
	{
		if (procs == null || procs.size() == 0) return false;
		if (tMacroKilled > System.currentTimeMillis() - 30000)
		{
			return false;
		}

		tMacroKilled = System.currentTimeMillis();
		new KillProcess().execute(procs);
		return false;
	}

	Vector<Integer> keyRing = new Vector<Integer>();
	PointF ptShow = new PointF();

	static Rect actRect;
	static Rect rcDirty = new Rect();

	/**
	 * Marks the whole surface as needing redraw; onDrawFrame calls this before OnDraw, so OnDraw
	 * must call SetWindowEmpty to let the renderer idle.
	 */
	public static void ResetWindow()
	{
		rcDirty.set(actRect);
	}

	public static void SetWindowEmpty()
	{
		rcDirty.setEmpty();
	}

	/**
	 * Each logical coordinate is multiplied by rX or rY and truncated to an int.
	 */
	public static void SetWindow(RectF rc)
	{
		rcDirty.set((int) (rc.left * rX), (int) (rc.top * rY), (int) (rc.right * rX), (int) (rc.bottom * rY));
	}

	public static void SetWindow(int x, int y, int w, int h)
	{
		rcDirty.set((int) (x * rX), (int) (y * rY), (int) ((x + w) * rX), (int) ((y + h) * rY));
	}

	public static CtrlBase DraggingAnchor = null;

	public static void setDraggingAnchor(CtrlBase cb)
	{
		DraggingAnchor = cb;
	}

	public static boolean IsDragging(CtrlBase cb)
	{
		return cb == DraggingAnchor;
	}

	public static List<String> blockingMacro = new ArrayList<String>();

	/**
	 * Key events are always reported as consumed after passing to the hooks.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		keyPressed(keyCode);

		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		keyRepeated(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		keyReleased(keyCode);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Runs on the UI thread and only queues packed codes in keyRing; the renderer thread
		// dispatches them.
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++)
		{
			event.getPointerId(i);
			int touch_Y;
			int touch_X;
			// Each pointer reads its own position, so a multi-touch event queues one code per
			// pointer.
			touch_X = (int) (event.getX(i) * rX);
			touch_Y = (int) (event.getY(i) * rY);
			ptShow.set(event.getX(i), event.getY(i));
			// pointer codes pack the action flag with y << 12 | x
			int nCode = 0;
			// The unmasked action is compared, so any action not listed, such as a second finger's
			// down, queues code 0.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					nCode = defkey.POINTER_DRAGGED | touch_Y << 12 | touch_X;
					break;
				case MotionEvent.ACTION_DOWN:
					if (blockingMacro.size() > 0) {
						quitOnProcess(blockingMacro);
					}
					    
					nCode = defkey.POINTER_PRESSED | touch_Y << 12 | touch_X;
					// A long click is due 500 ms after the press; ACTION_UP clears it, while moves
					// leave it pending.
					tLongClicked = SystemClock.uptimeMillis() + 500;
					break;
				case MotionEvent.ACTION_UP:
					nCode = defkey.POINTER_RELEASED | touch_Y << 12 | touch_X;
					tLongClicked = 0;
					break;
				default:
					nCode = 0;
			}
			// notify wakes the renderer if it is in keyRing.wait, so input is handled without
			// waiting out the 100 ms timeout.
			synchronized (keyRing)
			{
				keyRing.add(nCode);
				keyRing.notify();
			}
		}
		this.performClick();
		return true;
	}

	long tLongClicked = 0;

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	public boolean onLongClick()
	{
		// A long click uses the last touch position saved in ptShow, converted to logical units the
		// same way as normal touches.
		int nCode = defkey.POINTER_LONGCLICK | ((int) (ptShow.y * rY) << 12) | (int) (ptShow.x * rX);
		// The dragging control gets the code first; keyPressed runs only when there is none or it
		// returns false.
		if (DraggingAnchor == null || !DraggingAnchor.onInput(nCode)) keyPressed(nCode);

		return true;
	}

	class MSRenderer implements GLSurfaceView.Renderer
	{

		int _width;
		int _height;
		float _rAngle = 0;

		/**
		 * Each frame draws, then handles either a due long click or the queued input, then draws
		 * the wait cursor. It blocks up to 100 ms when there is nothing to do.
		 */
		@Override
		public void onDrawFrame(GL10 gl)
		{
			if (bRunLock) return;
			GLGraphics.setGL10(gl);
			fps++;
			mGameCanvas.reset();
			// Whole-screen dirty is the default each frame; only OnDraw can clear it.
			ResetWindow();
			ShowHelpMessage();
			OnDraw(mGameCanvas);
			tLastTime = SystemClock.uptimeMillis();
			// A due long click is handled on its own, so queued input waits until the next frame.
			if (tLongClicked != 0 && tLongClicked < tLastTime)
			{
				tLongClicked = 0;
				onLongClick();
			}
			else
				synchronized (keyRing)
				{
					try
					{
						// Blocks only when there is no input, no dirty area and no wait-cursor
						// animation, which keeps an idle screen from spinning at full rate.
						if (keyRing.isEmpty() && rcDirty.isEmpty() && !bDrawWaitCursor && fWaitProgress == fTobeProgress) keyRing.wait(100);
					}
					catch (InterruptedException e)
					{
					}
					while (!keyRing.isEmpty())
					{
						int nCode = keyRing.remove(0);
						// Codes leave in arrival order, since remove(0) takes the oldest.
						if (DraggingAnchor == null || !DraggingAnchor.onInput(nCode)) keyPressed(nCode);
					}
				}
			mGameCanvas.reset();
			// The cursor still draws while fWaitProgress catches up to its target, even after
			// showWaitCursor(false).
			if (bDrawWaitCursor || (fWaitProgress != fTobeProgress))
			{
				if (imgWait != null)
				{
					// The height is multiplied by rY / rX, which keeps the image square on screen
					// when the two scale factors differ.
					imgWait.forceSize(90, 90 * rY / rX);
					_rAngle += fWaitProgress * 0.0618f;
					mGameCanvas.drawImageGLRotate(imgWait, ASW / 2, ASH / 2, imgWait.getWidth() / 2.0f, imgWait.getHeight() / 2.0f, _rAngle);
				}

				// Eases progress toward the target; the spin speed above grows with progress, so
				// the cursor slows as it fades out.
				fWaitProgress = MathExt.approach(fWaitProgress, fTobeProgress, 0.1f, 10);

			}
		}

		/**
		 * Runs on the GL thread at each size change, before frames at that size are drawn.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			_width = width;
			GLGraphics.width = width;
			_height = height;
			GLGraphics.height = height;
			gl.glViewport(0, 0, width, height);
			// setMetrics must follow the GLGraphics size fields, since the canvas it rebuilds is
			// scaled to the surface.
			setMetrics(width, height);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// initialize view frustrum
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// A 25 degree vertical field of view with the surface's aspect ratio, clipping from
			// 0.1 to 100.
			GLU.gluPerspective(gl, 25.0f, ((float) width) / ((float) height), 0.1f, 100.0f);

			gl.glShadeModel(GL10.GL_FLAT);
		}

		/**
		 * Sets GL state once per GL context: black clear colour, no depth test, and 2D texturing
		 * on texture unit 0.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			GLGraphics.setGL10(gl);
			// setup OpenGL
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// clear screen to black
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			gl.glShadeModel(GL10.GL_SMOOTH);

			// disable z-buffer
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);

		}

	}

}
