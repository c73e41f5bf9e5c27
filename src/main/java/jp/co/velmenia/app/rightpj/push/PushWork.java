/*
 * Stores the push choice as a boolean under PREF_KEY_PUSH_FLG, and the key's absence means no
 * choice has been made yet. isPushFlgInit reports that absence, isPushFlgOk reads false while the
 * key is unset, and resetPushFlg removes the key to return to the unset state.
 */
package jp.co.velmenia.app.rightpj.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * プッシュ通知の送信可否フラグ（未設定・許可・不許可）
 */
public class PushWork {

	private static final String PREF_KEY_PUSH_FLG = "PREF_KEY_PUSH_FLG";

	/** code 0 は登録成功（resは登録トークン）、それ以外は失敗 */
	public interface PushRegisterCallback {
		void onPushRegisterCallback(int code, String res);
	}

	public static boolean isPushFlgInit(Context context) {
		// A stored false still counts as set, so this is true only while the key is missing.
		return !getPreference(context).contains(PREF_KEY_PUSH_FLG);
	}

	public static boolean isPushFlgOk(Context context) {
		return getPreference(context).getBoolean(PREF_KEY_PUSH_FLG, false);
	}

	public static void setPushFlg(Context context, boolean pushFlg) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		editor.putBoolean(PREF_KEY_PUSH_FLG, pushFlg);
		// commit writes synchronously, so the flag is already saved when the method returns.
		editor.commit();
	}

	public static void resetPushFlg(Context context) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		editor.remove(PREF_KEY_PUSH_FLG);
		editor.commit();
	}

	private static SharedPreferences getPreference(Context context) {
		return context.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
	}
}
