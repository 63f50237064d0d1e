package velnerel.game.billing;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velnerel.lib.GameView;

/**
 * One request to the billing and version server, sent off the UI thread as soon as it is built;
 * the answer comes back on the main thread through the callback that matches the constructor.
 * The server address is the "billing" setting of the "MSNetwork" preferences. Members are private
 * so that InAppVerify's anonymous subclasses still reach InAppVerify's own names.
 */
public class NetworkResponse {
	public enum GameType { MS3 }

	private static final int KIND_READY = 0, KIND_REQUEST = 1, KIND_VERIFY = 2;

	/** Asks whether a purchase may start: onReady(0) means go. */
	public NetworkResponse() {
		send(KIND_READY, "InApp/ready.asp", null);
	}

	/** Sends a request path, or an "Error_Report:" text as a report: onResult(body, 0) on success. */
	public NetworkResponse(String strRequest) {
		// "Error_Report:" is 13 characters, so substring(13) sends only the text after the prefix,
		// as the POST body of the report.
		if (strRequest.startsWith("Error_Report:"))
			send(KIND_REQUEST, "InApp/error_report.asp", strRequest.substring(13));
		else
			send(KIND_REQUEST, strRequest, null);
	}

	/** Verifies a purchase: onVerified(0) means verified. */
	public NetworkResponse(GameType type, int nPrice, String strSignature, String strPurchaseData) {
		send(KIND_VERIFY, "InApp/verify.asp?GT=" + type.name() + "&P=" + nPrice, strSignature + "\n" + strPurchaseData);
	}

	public void onReady(int nResult) {
	}

	public void onResult(String strResult, int resultCode) {
	}

	public void onVerified(int nResult) {
	}

	/**
	 * Each UTF-8 byte becomes two upper-case hex digits, so "A" gives "41" and "é" gives "C3A9".
	 */
	public static String HexEncode(String str) {
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(java.nio.charset.StandardCharsets.UTF_8))
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	private void send(final int nKind, final String strPath, final String strBody) {
		final String strServer = GameView.mContext.getSharedPreferences("MSNetwork", 0).getString("billing", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strResult = "";
				int nCode = -1;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(strServer + strPath).openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(20000);
					if (strBody != null) {
						con.setDoOutput(true);
						OutputStream out = con.getOutputStream();
						out.write(strBody.getBytes("utf-8"));
						out.close();
					}
					nCode = con.getResponseCode();
					// A non-200 answer still has its body read, so onResult gets the server's
					// error text along with the HTTP code. The error stream may be null, and the
					// read loop checks for that.
					InputStream in = (nCode == HttpURLConnection.HTTP_OK) ? con.getInputStream() : con.getErrorStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n;
					while (in != null && (n = in.read(buf)) > 0)
						bytes.write(buf, 0, n);
					strResult = bytes.toString("utf-8");
					// Only 200 becomes 0. Any other HTTP code passes on unchanged, and an
					// exception anywhere gives -1.
					if (nCode == HttpURLConnection.HTTP_OK)
						nCode = 0;
					con.disconnect();
				} catch (Exception e) {
					nCode = -1;
				}
				deliver(nKind, strResult, nCode);
			}
		}).start();
	}

	// Ready and verify answers carry their code as the body; a failed request reports -1.
	private void deliver(final int nKind, final String strResult, final int nCode) {
		// Callbacks run on the main looper, so overrides may touch the UI.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int nResult = nCode;
				// For ready and verify, the trimmed body is the result: "0" means go or verified.
				// A body that is not a number gives -1, and a failed request keeps its code
				// unparsed.
				if (nCode == 0 && nKind != KIND_REQUEST) {
					try {
						nResult = Integer.parseInt(strResult.trim());
					} catch (NumberFormatException e) {
						nResult = -1;
					}
				}
				if (nKind == KIND_READY)
					onReady(nResult);
				else if (nKind == KIND_VERIFY)
					onVerified(nResult);
				else
					onResult(strResult, nResult);
			}
		});
	}
}
