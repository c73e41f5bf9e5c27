/*
 * Runs the registration step that follows a QR scan. It reads the scanned text from the
 * "SCAN_RESULT" extra, saves a URL taken from it, and sends the REGIST request after two seconds.
 * onRes_REGIST stores the returned store serial, customer code and password. It then either sends
 * NOTIFY, when the push flag allows it, or goes straight to TopActivity. onRes_NOTIFY opens
 * TopActivity in a fresh task. A RETRY result resends the same request, and other results without
 * a MESSAGE key go back to QrStartActivity, while the back key is ignored throughout.
 */
package jp.co.velmenia.app.rightpj;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import java.util.Map;

import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

public class LoadingActivity extends VolleyBaseActivity {

	/**
	 * Scanned QR text, kept in a field so that a RETRY response can resend registration with the
	 * same value; it is null when the launching intent has no "SCAN_RESULT" extra.
	 */
	String mQr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mask is DISPLAY_SHOW_HOME and the value is 0, so only the home flag is cleared and
		// the other action bar options keep their state.
		getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		setContentView(R.layout.activity_loading);
		
		Intent intent = getIntent();
		mQr = intent.getStringExtra("SCAN_RESULT");
		//URL保存
		Util.savePostUrlFromQR(this, mQr);

		Handler handler = new Handler();

		// The Handler is bound to the main looper, so the REGIST request starts on the UI thread
		// 2000 ms after the loading screen appears.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//webサーバへ登録開始

				startConnectionREGIST(mQr);
			}
		}, 2000L);
	}

	@Override
	public void onRes_REGIST(HttpConnectItem item, Map<String, String> list) {
		super.onRes_REGIST(item, list);
		String result = list.get("RESULT");
		// A response without RESULT takes none of the branches below, and since back is disabled
		// the screen stays as it is.
		if (result != null) {
			if (result.equals("SUCCESS")) {
				//preferenceに書き込み
				SharedPreferences preference = getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				// SharedPreferences treats a null value as a removal, so a missing STORE, CUST or
				// PASS key leaves that preference absent and SplashActivity.next will not count
				// the device as registered.
				editor.putString("PREF_KEY_STORE_SERIAL", list.get("STORE"));
				editor.putString("PREF_KEY_CUSTOMER_CODE", list.get("CUST"));
				editor.putString("PREF_KEY_PASSWORD", list.get("PASS"));
				// commit writes synchronously, so the three values are stored before NOTIFY is
				// sent or TopActivity starts.
				editor.commit();

				//notifyへ
				if ( PushWork.isPushFlgOk(getApplicationContext()) ) {
					// The transition to TopActivity then happens in onRes_NOTIFY once the server
					// answers SUCCESS.
					startConnectionNOTIFY();
				} else {
					final Intent intent = new Intent(getApplicationContext(), TopActivity.class);
					// Copies every extra of the launching intent, including any KEY_EXE_ACTION
					// that TopActivity uses to pick its first tab.
					intent.putExtras(getIntent());
					startActivity(intent);
					finish();
					return;
				}
			} else if(result.equals("RETRY")){
				//再試行
				startConnectionREGIST(mQr);
			} else {
				// When the response carries a MESSAGE key this method does not navigate; only
				// results without it return to the QR start screen.
				if(!list.containsKey("MESSAGE")){
					final Intent intent = new Intent(getApplication(), QrStartActivity.class);
					// CLEAR_TOP removes every activity above an existing QrStartActivity in the
					// task, this loading screen included.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onRes_NOTIFY(HttpConnectItem item, Map<String, String> list) {
		super.onRes_NOTIFY(item, list);
		String result = list.get("RESULT");
		if (result != null) {
			if (result.equals("SUCCESS")) {

				final Intent intent = new Intent(getApplicationContext(), TopActivity.class);
				// NEW_TASK with CLEAR_TASK replaces the whole task, so back from TopActivity
				// cannot return to the splash, QR or loading screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtras(getIntent());
				startActivity(intent);
				finish();
			} else if(result.equals("RETRY")){
				startConnectionNOTIFY();
			} else {
				if(!list.containsKey("MESSAGE")){
					final Intent intent = new Intent(getApplication(), QrStartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}


	/**
	 * Button code 9999 returns to the QR start screen; any other code just closes this activity.
	 */
	@Override
	public void onErrorPositiveClick(int which) {
		//QRへ戻る
		if(which == 9999){
			final Intent intent = new Intent(getApplication(), QrStartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Back is swallowed so the user cannot leave while registration or notification is still
		// in progress.
		return;
	}
}
