/*
 * Groups static helpers that share the PREF_NAME_APP_SETTING file with the rest of the app. One
 * pair of methods detects a changed app version code, and another method stores the scanned QR
 * text as the request URL. The dialog helpers only wrap each fragment's newInstance and show it
 * under a fixed tag.
 */
package jp.co.velmenia.app.rightpj.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;

public class Util {

	private static final String TAG = "rightpj";

	/** QRコードが示すサーバのURLを送信先として保存します */
	public static void savePostUrlFromQR(Context context, String qr) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		// The QR text is stored whole, query included, and VolleyBaseActivity posts to it
		// unchanged.
		editor.putString("PREF_KEY_POST_URL", qr);
		editor.commit();
	}

	/** 保存済みのバージョンコードと異なるか */
	public static boolean isNewAppVersion(Context context) {
		// Nothing saved reads as -1, so a first run reports true for any non-negative version
		// code.
		return getPreference(context).getInt("PREF_KEY_APP_VERSION", -1) != getAppVersionCode(context);
	}

	public static void saveCurrentAppVersionCode(Context context) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		editor.putInt("PREF_KEY_APP_VERSION", getAppVersionCode(context));
		editor.commit();
	}

	private static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the code is taken as 0.
			return 0;
		}
	}

	private static SharedPreferences getPreference(Context context) {
		return context.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
	}

	@SuppressLint("HardwareIds")
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String stringToMD5(String src) {
		try {
			// The hash is taken over the UTF-8 bytes of src.
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, a negative byte included (-1 gives
				// "ff"), so the result is always 32 characters long.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static void showConfirmationDialog(FragmentManager manager, int code, String title, String msg, String[] buttons) {
		// The tags are fixed, so showing the same kind twice adds a second fragment under the same
		// tag.
		ConfirmationDialogFragment.newInstance(code, title, msg, buttons).show(manager, "ConfirmationDialogFragment");
	}

	public static void showErrorDialog(FragmentManager manager, int code, String title, String msg) {
		ErrorDialogFragment.newInstance(code, title, msg).show(manager, "ErrorDialogFragment");
	}

	public static void addLog(int type, String msg) {
		// The type is written in front of the text, so addLog(1, "x") logs "1: x" at debug level.
		Log.d(TAG, type + ": " + msg);
	}
}
