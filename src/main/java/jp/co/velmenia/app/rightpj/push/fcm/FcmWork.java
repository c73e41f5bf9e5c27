/*
 * Fetches the registration token on a new thread and saves it under PREF_KEY_PUSH_TOKEN, which the
 * NOTIFY request later sends. It then reports the outcome on the main thread through
 * PushRegisterCallback.
 */
package jp.co.velmenia.app.rightpj.push.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

/**
 * Firebase Cloud Messaging への登録
 */
public class FcmWork {

	/**
	 * Used from the worker thread to reach the preferences.
	 */
	private Context mContext;

	public FcmWork(Context context) {
		mContext = context;
	}

	/**
	 * 別スレッドで登録トークンを取得して保存し、結果をメインスレッドで通知します
	 */
	public void registerInBackground(final PushWork.PushRegisterCallback callback) {
		// Bound to the main looper, so the callback runs on the main thread no matter which thread
		// called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				try {
					token = FirebaseInstanceId.getInstance().getToken();
				} catch (Exception e) {
					// Any exception is logged and then treated as a missing token.
					Util.addLog(1, e.getMessage());
				}
				// When there is no token, any token saved earlier stays as it was.
				if (token != null) {
					SharedPreferences.Editor editor = mContext.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE).edit();
					editor.putString("PREF_KEY_PUSH_TOKEN", token);
					editor.commit();
				}
				final String res = token;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Gives code 0 with the token on success, and code 1 with null otherwise.
						callback.onPushRegisterCallback(res != null ? 0 : 1, res);
					}
				});
			}
		}).start();
	}
}
