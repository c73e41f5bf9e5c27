/*
 * Startup screen that decides which screen comes next. After the storage permission is granted,
 * commonProcess creates the notification channel and exits early if TopActivity is already open or
 * an action extra was supplied. Otherwise it resets the push flag on a new app version, deletes
 * the Consumer.db database, and creates a device ID once. A worker thread then waits two seconds
 * and either registers with FCM or moves on. next(boolean) records the push choice and version,
 * and next(String) opens TopActivity when the three credentials are stored or QrStartActivity when
 * they are not; the "notify" action first sends NOTIFY, and its SUCCESS reply calls next(null).
 * mFinish makes the splash close itself on its next resume after handing off.
 */
package jp.co.velmenia.app.rightpj;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Map;

import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.push.fcm.FcmWork;
import jp.co.velmenia.app.rightpj.util.RightApplication;
import jp.co.velmenia.app.rightpj.util.Util;

public class SplashActivity extends VolleyBaseActivity implements ConfirmationDialogFragment.OnConfirmDialogButtonClickListener, ErrorDialogFragment.OnErrorDialogButtonClickListener, PushWork.PushRegisterCallback, ActivityCompat.OnRequestPermissionsResultCallback{
	/**
	 * Request code for the storage permission; onRequestPermissionsResult only acts on this value.
	 */
	private static final int REQUEST_CODE       = 1;

	/**
	 * Set by next after the following screen is started, and saved in the instance state so that
	 * onResume finishes this activity even after it is recreated.
	 */
	private boolean mFinish;

	/** 起動時のロゴを表示する、イメージビュー */
	private ImageView mImage;

	/** 起動時に表示する、プログレス バー */
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_splash);

		// 起動時のロゴ表示のイメージ ビューを取得します。
		mImage = findViewById(R.id.image);
		mProgress = findViewById(R.id.progress);

		if (savedInstanceState == null) {
			mFinish = false;
		} else {
			mFinish = savedInstanceState.getBoolean("finish");
		}

		// commonProcess runs only with the permission granted; otherwise it runs later from the
		// permission callback or the activity finishes.
		if (ContextCompat.checkSelfPermission(SplashActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(SplashActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE);
		} else {
			commonProcess();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("finish", mFinish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFinish) {
			finish();
			return;
		}
	}

	@SuppressLint("WrongConstant")
	private void commonProcess(){
		// Repeating this on each launch with the same channel id does not create a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel to show notifications.
			String channelId  = getString(R.string.channel_id);
			String channelName = getString(R.string.channel_name);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT));
		}

		String exe_action = getIntent().getStringExtra("KEY_EXE_ACTION");
		RightApplication app = (RightApplication)getApplication();
		// The flag is true while a TopActivity exists (set in its onCreate, cleared in its
		// onDestroy), so a plain relaunch just closes the splash and shows the existing top
		// screen.
		if(app.isTopFlag() && exe_action == null){
			finish();
			return;
		}

		// An action extra skips the rest of initialisation; "notify" sends NOTIFY when registered,
		// and other values are passed on to TopActivity.
		if(exe_action !=null){
			next(exe_action);
			return;
		}

		// Resetting the flag here comes before the isPushFlgInit check in updateResources, so that
		// check sees the reset state.
		if(Util.isNewAppVersion(getApplicationContext())){
			PushWork.resetPushFlg(getApplicationContext());
		}

		//DBが存在した場合の削除処理
		File dbPath = this.getDatabasePath("Consumer.db");
		if(dbPath.exists()){
			this.deleteDatabase("Consumer.db");
		}

		//DEVIDがない場合の作成処理
		SharedPreferences preference = getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
		String devID = preference.getString("PREF_KEY_DEVID", null);
		// The ID is made only once: the MAC address string and ANDROID_ID are concatenated and
		// MD5-hashed, and later launches reuse the stored value.
		if(devID==null){
			String devArg = Util.getMacAddress(this) + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			devID = Util.stringToMD5(devArg);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("PREF_KEY_DEVID", devID);
			editor.commit();
		}

		// The remaining steps run on a background thread, so this method returns at once.
		updateResources();
	}

	/**
	 * リソースの確認を開始します
	 */
	private void updateResources() {
		// スレッドを生成し、リソースを確認する
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Keeps the splash visible for two seconds; an interruption is only printed
					// and the flow continues.
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				//PUSH送信可否の確認
				boolean isInit = PushWork.isPushFlgInit(getApplicationContext());
				// In the initial push state, FCM registration runs and reports to
				// onPushRegisterCallback; otherwise the next screen is chosen without a push
				// change.
				if(isInit){
					FcmWork worker = new FcmWork(getApplicationContext());
					worker.registerInBackground(SplashActivity.this);
				} else {
					next(null);
				}
			}
		}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_CODE: {
				// An empty result array, which occurs when the request is cancelled, counts as a
				// denial and closes the app.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					commonProcess();
				} else {
					finish();
				}
				return;
			}
		}
	}

	/**
	 * プッシュ通知送信可否のダイアログを表示します
	 *
	 */
	public void showConfirmDialog(){

		String msg = "\"" + getString(R.string.app_name) + "\"" + "は" + "\n";
		msg += "あなたにプッシュ通知を送信します。" + "\n";
		msg += "よろしいですか？";

		String[] btnArr = { "許可する", "許可しない" };
		// Dialog code -1; "許可する" leads to onConfirmPositiveClick, which registers with FCM, and
		// "許可しない" leads to onConfirmNegativeClick, which calls next(false).
		Util.showConfirmationDialog(getSupportFragmentManager(), -1, getString(R.string.dialog_title_1),
				msg, btnArr);
	}

	/**
	 * 確認ダイアログイベントのオーバーライド
	 * @see jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment.OnConfirmDialogButtonClickListener#onConfirmPositiveClick(int)
	 */
	@Override
	public void onConfirmPositiveClick(int code) {
		//プッシュ登録
		FcmWork worker = new FcmWork(getApplicationContext());
		worker.registerInBackground(SplashActivity.this);

	}

	@Override
	public void onConfirmNegativeClick(int code) {
		next(false);
	}

	@Override
	public void onErrorPositiveClick(int which) {
		finish();
	}

	@Override
	public void onPushRegisterCallback(int code, String res) {
		// Code 0 means registration succeeded: the push flag is stored as true and the "notify"
		// path sends NOTIFY. Any other code shows an error dialog whose button finishes the
		// activity.
		if(code == 0){
			next(true);
		} else {
			//エラー
			String msg = getString(R.string.msg_connect_err_3);
			Util.showErrorDialog(getSupportFragmentManager(), -1, getString(R.string.dialog_title_2), msg);
			Util.addLog(1, msg);
		}
	}

	@Override
	public void onRes_NOTIFY(HttpConnectItem item, Map<String, String> list) {
		super.onRes_NOTIFY(item, list);
		String result = list.get("RESULT");
		if (result != null) {
			// SUCCESS opens TopActivity with no action and RETRY resends; any other non-null
			// result closes the splash.
			if (result.equals("SUCCESS")) {
				next(null);
			} else if(result.equals("RETRY")){
				//再試行
				startConnectionNOTIFY();
			} else {
				finish();
			}
		}
	}

	private void next(boolean pushFlg){
		// Stores the push choice and the current version code, then maps true to the "notify"
		// action and false to no action.
		PushWork.setPushFlg(getApplicationContext(), pushFlg);
		Util.saveCurrentAppVersionCode(getApplicationContext());

		String flg = pushFlg ? "notify" : null;
		next(flg);
	}

	private void next(String exe_action){
		//必要なpreferenceがあるか抽出
		boolean isRegist = false;
		final Intent intent;
		SharedPreferences preference = getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
		// Registration counts only when all three keys written by LoadingActivity are present;
		// contains() is satisfied even by an empty string value.
		if(preference.contains("PREF_KEY_STORE_SERIAL")){
			if(preference.contains("PREF_KEY_CUSTOMER_CODE")){
				if(preference.contains("PREF_KEY_PASSWORD")){
					isRegist = true;
				}
			}
		}
		//next
		if(isRegist){
			intent = new Intent(getApplication(), TopActivity.class);
			if(exe_action != null){
				// "notify" sends NOTIFY instead of starting an activity, and onRes_NOTIFY later
				// calls next(null) to reach TopActivity.
				if (exe_action.equals("notify")) {
					startConnectionNOTIFY();
					return;
				} else {
					//開くタブの指定を引き継ぐ
					intent.putExtra("KEY_EXE_ACTION", exe_action);
				}
			}
		} else {
			intent = new Intent(getApplication(), QrStartActivity.class);
		}
		startActivity(intent);
		// The splash is not finished here; onResume finishes it when the user comes back to it.
		mFinish = true;
	}
}
