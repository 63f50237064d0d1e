// Stand-in for the device (the renderer is not rebuilt): starts the game server stand-in and
// points the "server" and "billing" settings at it, launches MainActivity under Robolectric, plays
// GLSurfaceView's part by calling GameView's renderer at 480x800 with a GL10 stand-in, feeds
// touches and keys, and prints the game state and the texts on screen.
// Run by the README's start command with -Dsteps="wait 4000;tap 240,600;back;..."; the tests
// drive the game through the same calls.
package velnerel.device;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	static int nTexture = 1;
	/**
	 * Every GL call on this proxy does nothing and returns false, 0 or null, unlike a real GL10
	 * context. Only glGenTextures writes anything: ids counting up from 1 across the whole run.
	 */
	public static final GL10 gl = (GL10) Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, (proxy, m, args) -> {
				if (m.getName().equals("glGenTextures")) {
					int[] ids = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						ids[(Integer) args[2] + i] = nTexture++;
				}
				Class<?> r = m.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == float.class)
					return 0f;
				return null;
			});

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public GameView view;
	Object renderer;

	public static Device start() {
		Device d = new Device();
		RuntimeEnvironment.getApplication().getSharedPreferences("MSNetwork", 0).edit()
				.putString("server", GameServer.start()).putString("billing", GameServer.strURL).commit();
		d.controller = Robolectric.buildActivity(MainActivity.class).setup();
		d.activity = d.controller.get();
		d.view = MainActivity.mGameView;
		try {
			Field f = GameView.class.getDeclaredField("renderer");
			f.setAccessible(true);
			d.renderer = f.get(d.view);
			d.call("onSurfaceCreated", new Class<?>[] { GL10.class, EGLConfig.class }, gl, null);
			// The surface is always 480x800 here, where a real GLSurfaceView passes the size of
			// its view.
			d.call("onSurfaceChanged", new Class<?>[] { GL10.class, int.class, int.class }, gl, 480, 800);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return d;
	}

	void call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
		Method m = renderer.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(renderer, args);
	}

	/** One frame of the GL thread, then the main thread's pending work. */
	public Device frame() {
		try {
			call("onDrawFrame", new Class<?>[] { GL10.class }, gl);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e.getCause());
		}
		ShadowLooper.idleMainLooper();
		return this;
	}

	public Device frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
		return this;
	}

	/** Lets ms pass in frames of 40 ms, the game's frame time. */
	public Device waitMs(long ms) {
		for (long t = 0; t < ms; t += 40) {
			ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
			frame();
		}
		return this;
	}

	/** Waits, in frames, until the condition holds or the real time runs out. */
	public Device until(java.util.function.BooleanSupplier cond, long msReal) {
		long tEnd = System.currentTimeMillis() + msReal;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < tEnd) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			waitMs(40);
		}
		return this;
	}

	public Device touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		// Touches go straight to view.onTouchEvent, not through the activity's dispatch as on a
		// device, and each one is followed by a frame.
		view.onTouchEvent(e);
		e.recycle();
		return frame();
	}

	public Device tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		return touch(MotionEvent.ACTION_UP, x, y).frames(2);
	}

	public Device drag(int x0, int y0, int x1, int y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		return touch(MotionEvent.ACTION_UP, x1, y1).frames(2);
	}

	public Device back() {
		activity.onBackPressed();
		return frame();
	}

	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	public CtrlBase dlg() {
		return (CtrlBase) field(view, "dlg");
	}

	/** The texts of the visible controls under root, one per line, indented by depth. */
	public static String texts(CtrlBase root) {
		StringBuilder sb = new StringBuilder();
		texts(root, 0, sb);
		return sb.toString();
	}

	static void texts(CtrlBase c, int depth, StringBuilder sb) {
		for (CtrlBase k = c.getChildByIndex(0); k != null; k = k.getNext()) {
			if (!k.bVisible)
				continue;
			String s = k.strTitle;
			sb.append("  ".repeat(depth)).append(k.getClass().getSimpleName()).append(" #").append(k.id)
					.append(s == null ? "" : " \"" + s.replace("\n", "\\n") + "\"").append('\n');
			texts(k, depth + 1, sb);
		}
	}

	public String show() {
		return String.format("state 0x%X scene %d\n", view.nGameState, view.nScene) + texts(dlg());
	}

	@Test
	public void run() {
		Device d = start();
		d.frame();
		System.out.println("== start\n" + d.show());
		for (String step : System.getProperty("steps", "wait 4000").split(";")) {
			String[] a = step.trim().split("[ ,]+");
			switch (a[0]) {
			case "wait": d.waitMs(Long.parseLong(a[1])); break;
			case "tap": d.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
			case "drag": d.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
			case "back": d.back(); break;
			case "key": d.view.keyPressed(Integer.parseInt(a[1])); d.frame(); break;
			default: continue;
			}
			d.frames(3);
			System.out.println("== " + step.trim() + "\n" + d.show());
		}
	}
}
