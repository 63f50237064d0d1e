package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The game server link. Pages are requested over HTTP off the UI thread; a page body comes
 * encoded (see DecryptBuffer) with ';' for line ends, and arrives as an MSTextFile in txtResult.
 * The server address is the "server" setting of the "MSNetwork" preferences.
 */
public class MSNetwork {
	public static int nGameID = 0;
	public static boolean bWifiConnected = false;

	public boolean bWait4Data = false;
	public MSTextFile txtResult = null;		// the last page, taken by takeResult
	public int nError = 0;					// HTTP code of the last failed request, -1 when unreachable
	public MSEventHandler onDone = null;	// told of each answer or failure, off the UI thread
	boolean bConnected = false;
	long tmLastActivity = 0;

	public static String getServer() {
		return GameView.mContext.getSharedPreferences("MSNetwork", 0).getString("server", "");
	}

	/**
	 * Each byte is XORed with a key that rolls with its position, so applying it twice restores the
	 * page.
	 */
	public static void DecryptBuffer(byte[] b, int off, int len) {
		// The key is 0xA5 + 7 * i cut to a byte and counts from off, not from the array start;
		// e.g. i = 1 gives 0xAC.
		for (int i = 0; i < len; i++)
			b[off + i] ^= (byte) (0xA5 + i * 7);
	}

	/**
	 * Byte order of the chunk files: they are little-endian, and RandomAccessFile reads big-endian.
	 */
	public static int htonl(int n) {
		return Integer.reverseBytes(n);
	}

	public boolean connect() {
		ConnectivityManager cm = (ConnectivityManager) GameView.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
		bWifiConnected = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
		// Only a non-empty server setting counts as connected; nothing is contacted here.
		bConnected = getServer().length() > 0;
		resetTimeout();
		return bConnected;
	}

	public boolean isConnected() {
		return bConnected;
	}

	public void disconnect(boolean bNotify) {
		bConnected = false;
		bWait4Data = false;
		txtResult = null;
	}

	public void resetTimeout() {
		tmLastActivity = System.currentTimeMillis();
	}

	/**
	 * Starts the request of a page; bWait4Data stays true until the answer or the failure arrives.
	 * A failure leaves txtResult null and nError set.
	 */
	public void request(final String strPath) {
		// Set before the thread starts, so a caller polling bWait4Data never sees this request as
		// already finished.
		bWait4Data = true;
		txtResult = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				MSTextFile txt = null;
				int nCode = -1;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(getServer() + strPath).openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(20000);
					// Any status but 200 ends up in nError; nCode stays -1 when the connection
					// throws before a status arrives.
					nCode = con.getResponseCode();
					if (nCode == HttpURLConnection.HTTP_OK) {
						InputStream in = con.getInputStream();
						txt = new MSTextFile();
						txt.read(in, con.getContentLength(), true, true);
						in.close();
						// 0 marks success, so nError and the onDone argument are 0 only when a
						// page arrived.
						nCode = 0;
					}
					con.disconnect();
				} catch (Exception e) {
					txt = null;
				}
				// Shares the lock of takeResult so a page is never taken half set; bWait4Data is
				// cleared last, after the page is in place.
				synchronized (MSNetwork.this) {
					nError = nCode;
					txtResult = txt;
					resetTimeout();
					bWait4Data = false;
				}
				// Runs on the worker thread after the state is set, so the handler may call
				// takeResult.
				if (onDone != null)
					onDone.onResult(nCode);
			}
		}).start();
	}

	/**
	 * Returns the page that arrived, once, or null while waiting or after a failure.
	 */
	public synchronized MSTextFile takeResult() {
		MSTextFile txt = txtResult;
		txtResult = null;
		return txt;
	}
}
