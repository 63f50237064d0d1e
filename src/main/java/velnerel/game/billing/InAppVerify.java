/*
 * Drives an in-app purchase flow and an app version check against a remote service, and shows the
 * dialogs that go with them. Every instance and static helper shares one static Context, which
 * each constructor and showQuitDialog overwrite; the dialog helpers cast it to Activity and post
 * their work to its UI thread. A purchase goes setParam, then requestBilling, then
 * onItemPurchaseComplete, and each outcome reaches the caller through InAppProcess. checkVersion
 * fills the static AppParams map, which getAppParam reads once isAppParamReady is true.
 */
package velnerel.game.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import velnerel.game.closing.R;

public class InAppVerify {
	/**
	 * Static and shared: the latest constructed instance or showQuitDialog call decides which
	 * Activity every dialog and wait spinner attaches to.
	 */
	private static Context context;
	/**
	 * Static despite being set per instance, so the most recent setParam call supplies the item
	 * name shown in the thank-you dialog.
	 */
	private static String strItemName = "";
	private int nPrice;

	public String strPID;
	/**
	 * Replaced by a fresh random UUID on every setParam call.
	 */
	public String strPayload = "";
	public boolean bConsumable = true;
	private boolean bShowThanks = false;

	private NetworkResponse.GameType target;
	InAppProcess cb;

	/**
	 * Used only for version checks and error reports; it sets the shared context and leaves target
	 * null, so requestBilling would reject such an instance.
	 */
	private InAppVerify(Context context) {
		this.context = context;
	}

	public InAppVerify(NetworkResponse.GameType target, Context context, boolean bShowThanks) {
		this.target = target;
		this.context = context;
		this.bShowThanks = bShowThanks;
	}

	/**
	 * Must run before requestBilling, which rejects a null or empty strPID.
	 */
	public void setParam(String strPID, String strItemName, int nPrice,
			boolean bConsumable) {
		this.strPID = strPID;
		this.strItemName = strItemName;
		this.nPrice = nPrice;
		this.bConsumable = bConsumable;
		this.strPayload = UUID.randomUUID().toString();
	}

	/**
	 * Validates the target, PID and callback before showing the spinner; a result of 0 calls
	 * cb.onReady(), and any other value goes through onError, which hides the spinner and reports
	 * failure.
	 */
	public void requestBilling(final InAppProcess cb) {
		if (target == null)
			throw new RuntimeException("Game Type must be specified");
		if (strPID == null || strPID.length() == 0)
			throw new RuntimeException("Empty PID");
		if (cb == null)
			throw new RuntimeException("No CallBack");
		this.cb = cb;

		showWait(true);
		NetworkResponse n = new NetworkResponse() {
			@Override
			public void onReady(int nResult) {
				if (nResult == 0) {
					InAppVerify.this.cb.onReady();
				} else
					onError(nResult);
			}
		};
	}

	/**
	 * Non-null while a version check is running; checkVersion returns early in that case, which
	 * stops overlapping requests.
	 */
	static InAppVerify versionChecking = null;
	static boolean bBlockUI = true;

	/**
	 * Does nothing once a check has succeeded or while one is running; block decides whether the
	 * spinner covers the check, and the context must be an Activity.
	 */
	public static void checkVersion(final Context context, boolean block) {
		if (bVersionChecked || versionChecking != null)
			return;
		bBlockUI = block;
		versionChecking = new InAppVerify(context);
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				versionChecking.requestVersionCheck();
			}
		});
	}

	/**
	 * Returns an empty string with no context, "not Found" if the package lookup fails, or else
	 * the decimal versionCode, which is sent as the VC parameter.
	 */
	String getVersionCode() {
		if (context == null)
			return "";
		PackageManager pm = context.getApplicationContext()
				.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "not Found";
		}
		return Integer.toString(pi.versionCode);
	}

	static boolean bVersionChecked = false;

	/**
	 * strPID is set to the package name here so that the update dialog's store link points at this
	 * app.
	 */
	void requestVersionCheck() {
		strPID = context.getPackageName();
		if (bBlockUI) {
			showWait(true);
		}
		String strRequest = "InApp/version_verify.asp?PID="
				+ NetworkResponse.HexEncode(strPID) + "&VC="
				+ NetworkResponse.HexEncode(getVersionCode());
		NetworkResponse n = new NetworkResponse(strRequest) {
			@Override
			public void onResult(String strResult, int resultCode) {
				if (bBlockUI) {
					showWait(false);
				}
				// bVersionChecked is set only on resultCode 0, but versionChecking is cleared in
				// every case, so a failed check can be retried.
				if (resultCode == 0) {
					bVersionChecked = true;

					// A reply starting with "true" offers an optional update, and one starting
					// with "false" forces it; any other prefix shows no dialog.
					if (strResult.startsWith("true")) {
						showUpdateDialog(false);
					} else if (strResult.startsWith("false")) {
						showUpdateDialog(true);
					}
					AppParams.clear();
					// Only lines that split into exactly two parts are stored: "ads=1" is kept,
					// while "a=b=c" (three parts), "a=" (trailing empty dropped, one part) and the
					// true/false line are skipped.
					for (String line : strResult.split("\n")) {
						String[] ff = line.split("=");
						if (ff.length == 2) {
							AppParams.put(ff[0], ff[1]);
						}
					}
				}
				versionChecking = null;
			}
		};
	}

	/**
	 * Holds the key/value lines from the latest successful version check; it is cleared before
	 * each refill.
	 */
	static Map<String, String> AppParams = new HashMap();

	static public boolean isAppParamReady() {
		return bVersionChecked;
	}

	static public String getAppParam(String strKey, String strDefault) {
		if (AppParams.containsKey(strKey))
			return AppParams.get(strKey);
		else
			return strDefault;
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the stored value is not a decimal integer;
	 * the default applies only when the key is absent.
	 */
	static public int getAppParam(String strKey, int nDefault) {
		if (AppParams.containsKey(strKey))
			return Integer.parseInt(AppParams.get(strKey));
		else
			return nDefault;
	}

	/**
	 * Creating the InAppVerify below also replaces the shared static context with the one passed
	 * here.
	 */
	public static void reportError(Context context, final String strErrorDetail) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			InAppVerify reporting = new InAppVerify(context);

			@Override
			protected Integer doInBackground(Void... arg0) {
				// The request text is "Error_Report:", the package name, CRLF, the detail and
				// another CRLF, built on the background thread.
				String strRequest = "Error_Report:" + context.getPackageName()
						+ "\r\n" + strErrorDetail + "\r\n";
				NetworkResponse n = new NetworkResponse(strRequest) {
					@Override
					public void onResult(String strResult, int resultCode) {
						reporting = null;
					}
				};
				return 0;
			}
		};
		task.execute();
	}

	/**
	 * Passes the store's signature and purchase data, together with target and nPrice, to
	 * NetworkResponse. A result of 0 shows the thank-you dialog only if bShowThanks is set, then
	 * reports success; any other result goes to onError.
	 */
	public void onItemPurchaseComplete(String strSignature, String strPurchaseData) {
		showWait(true);

		NetworkResponse n = new NetworkResponse(target, nPrice, strSignature, strPurchaseData) {
			@Override
			public void onVerified(int nResult) {
				showWait(false);

				if (nResult == 0) {
					if(bShowThanks)	showErrorDialog(0);
					if (cb != null)
						cb.onResult(InAppVerify.this, true);
				} else {
					onError(nResult);
				}
			};
		};
	}

	public void onError(int nError) {
		showWait(false);
		// Only codes 1 to 4 get a dialog; 0, negative or larger codes still hide the spinner and
		// report failure to the callback.
		if(nError>0 && nError<=4) showErrorDialog(nError);
		if (cb != null)
			cb.onResult(InAppVerify.this, false);
	}

	/**
	 * Code 0 shows the item-name thank-you message with the app icon and label. Other codes pick
	 * resource id InAppResult0 + nError, so code 3 shows the string whose id is three past
	 * InAppResult0, and these messages use the alert icon and title.
	 */
	public static void showErrorDialog(final int nError) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(
								nError == 0 ? context.getString(
										R.string.InAppResult0, strItemName)
										: context
												.getString(R.string.InAppResult0
														+ nError))
						.setPositiveButton(android.R.string.ok, null)
						.setIcon(
								nError == 0 ? context.getApplicationInfo().icon
										: android.R.drawable.ic_dialog_alert)
						.setTitle(
								nError == 0 ? context.getApplicationInfo().labelRes
										: android.R.string.dialog_alert_title)
						.setCancelable(false).show();
			}
		});
	}

	public static void showMessageDialog(final String strMessage) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(strMessage)
						.setPositiveButton(android.R.string.ok, null)
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false).show();
			}
		});
	}

	/**
	 * Makes the given activity the shared context for every later dialog, not just this one.
	 */
	static public void showQuitDialog(Activity activity) {
		context = activity;
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.Quit))
						.setPositiveButton(R.string.mcl_Quit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										((Activity) context).finish();
									}
								})
						.setNegativeButton(R.string.mcl_Resume,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false).show();
			}
		});

	}

	public interface SimpleCallBack {
		public void onResult(boolean bResult);
	}

	/**
	 * cb gets true only after the store activity starts; if the start throws, a toast appears and
	 * cb is not called. Choosing later gives false.
	 */
	public static void showReviewDialog(final String strPID,
			final SimpleCallBack cb) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.Review))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id="
															+ strPID));
											context.startActivity(intent);
											if (cb != null)
												cb.onResult(true);
										} catch (Exception e) {
											Toast.makeText(
													context.getApplicationContext(),
													"Google play error",
													Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton(R.string.Update_Later,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (cb != null)
											cb.onResult(false);
									}
								})
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false).show();
			}
		});
	}

	/**
	 * Update now opens this app's store page and finishes the activity. The negative button also
	 * finishes the activity when bForce is set, and because the dialog cannot be cancelled, a
	 * forced update leaves no way to keep using the app.
	 */
	protected void showUpdateDialog(final boolean bForce) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(
								bForce ? R.string.UpdateForce
										: R.string.Update)
						.setPositiveButton(R.string.Update_Now,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id="
															+ strPID));
											context.startActivity(intent);
											((Activity) context).finish();
										} catch (Exception e) {
											Toast.makeText(
													context.getApplicationContext(),
													"Google play error",
													Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton(
								bForce ? R.string.mcl_Quit
										: R.string.Update_Later,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (bForce)
											((Activity) context).finish();
									}
								})
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false).show();
			}
		});
	}

	static ProgressDialog dlgProgressBar;
	static TransparentProgressDialog dlgProgress;

	/**
	 * One spinner is shared by all callers. Hiding it dismisses it and clears the reference, so
	 * the next show builds a new one on whatever context is then current.
	 */
	public static void showWait(final boolean bShow) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bShow) {
					if (dlgProgress == null) {
						dlgProgress = TransparentProgressDialog.show(context);
					} else {
						dlgProgress.show();
					}
				} else {
					if (dlgProgress != null) {
						dlgProgress.dismiss();
						dlgProgress = null;
					}
				}
			}
		});
	}

	/**
	 * max is applied only when the dialog is first created; later calls update the text and
	 * progress but keep the first max until the dialog is dismissed.
	 */
	public static void showProgress(final boolean bShow, final String strText,
			final int n, final int max) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bShow) {
					if (dlgProgressBar == null) {
						dlgProgressBar = new ProgressDialog(context);
						dlgProgressBar
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dlgProgressBar.setCancelable(false);
						dlgProgressBar.setMax(max);
					}
					dlgProgressBar.setMessage(strText);
					dlgProgressBar.setProgress(n);
					dlgProgressBar.show();
				} else {
					if (dlgProgressBar != null) {
						dlgProgressBar.dismiss();
						dlgProgressBar = null;
					}
				}
			}
		});
	}

	/**
	 * A dialog with the TransparentDialog style that holds only a large spinner.
	 */
	static class TransparentProgressDialog extends Dialog {

		public TransparentProgressDialog(Context context) {
			super(context, R.style.TransparentDialog);
		}

		/**
		 * The dialog is already showing and cannot be cancelled when it is returned; only dismiss
		 * removes it.
		 */
		public static TransparentProgressDialog show(Context context) {

			TransparentProgressDialog dialog = new TransparentProgressDialog(
					context);

			ProgressBar pb = new ProgressBar(context, null,
					android.R.attr.progressBarStyleLarge);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			dialog.addContentView(pb, p);

			dialog.setCancelable(false);
			dialog.show();
			return dialog;
		}
	}

	/**
	 * onReady follows a zero result from requestBilling's network step; onResult carries the
	 * instance and whether the purchase was verified.
	 */
	public interface InAppProcess {
		void onReady();

		void onResult(InAppVerify mbv, boolean bSuccess);
	}
}
