/*
 * Shows a screen whose scan button starts an external QR scanner app for a result, then passes a
 * successful scan on to LoadingActivity. The scanner's result extras, SCAN_RESULT among them, are
 * copied into the new Intent unchanged; a cancelled scan starts nothing.
 */
package jp.co.velmenia.app.rightpj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * お店のQRコードを読み取る画面
 */
public class QrStartActivity extends FragmentActivity {

	/**
	 * Lets onActivityResult tell the scanner's reply apart from any other result this Activity
	 * receives.
	 */
	private static final int REQUEST_CODE_SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_start);

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//QRコード読み取りアプリを起動
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				// Tells the scanner app which mode to scan in, here QR codes.
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: AppFlowTest expects a RESULT_CANCELED reply from the scanner to
		// start no Activity at all.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
			//読み取り結果（SCAN_RESULT）を引き継いで登録へ
			Intent intent = new Intent(getApplication(), LoadingActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}
}
