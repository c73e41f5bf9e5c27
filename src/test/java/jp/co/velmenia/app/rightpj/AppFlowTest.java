/*
 * Walks a first launch end to end against ShopServer: the splash screen, the QR screen, a
 * cancelled scan then a successful one, registration on the loading screen, and the top screen's
 * first tab. Each screen reached is printed with what it shows. Setup and the helpers come from
 * AppTest.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

/** アプリの起動: ランチャーからトップ画面まで、たどった画面を表示します */
public class AppFlowTest extends AppTest {

	@Test
	public void launcherToTopScreen() throws Exception {
		startSplash();
		// The device ID that the splash screen has saved.
		print("SplashActivity", "端末ID " + prefs().getString("PREF_KEY_DEVID", null));

		// After a first splash run, the test expects push to be enabled and the current version
		// code to be saved.
		QrStartActivity qr = open(QrStartActivity.class, waitForStart());
		assertTrue(PushWork.isPushFlgOk(qr));
		assertFalse(Util.isNewAppVersion(qr));
		Button scan = qr.findViewById(R.id.scan);
		print("QrStartActivity", "ボタン「" + scan.getText() + "」");

		scan.performClick();
		// getNextStartedActivity removes the Intent it returns, so each later call sees only newer
		// starts.
		Intent request = shadowOf(mApp).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		// A cancelled scan must start nothing, which the null check below confirms.
		shadowOf(qr).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(mApp).getNextStartedActivity());

		scan.performClick();
		// Fakes the scanner's reply, with mQr as SCAN_RESULT.
		shadowOf(qr).receiveResult(shadowOf(mApp).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", mQr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		Intent loading = shadowOf(mApp).getNextStartedActivity();
		open(LoadingActivity.class, loading);
		print("LoadingActivity", "QR " + loading.getStringExtra("SCAN_RESULT"));
		// Advances the main looper's clock by two seconds, so main-thread tasks delayed that long
		// run before the wait below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent topIntent = waitForStart();
		// "001" is the store parameter in mQr, which ShopServer sends back as STORE.
		assertEquals("001", prefs().getString("PREF_KEY_STORE_SERIAL", null));
		print("LoadingActivity", "登録 店舗 " + prefs().getString("PREF_KEY_STORE_SERIAL", null) + " 会員番号 " + prefs().getString("PREF_KEY_CUSTOMER_CODE", null));

		TopActivity top = open(TopActivity.class, topIntent);
		// ShopServer writes 受け取る only after a NOTIFY has stored a token for this customer, so a
		// token must have reached it before the first tab loaded.
		String html = waitForHtml(top, "0");
		assertTrue(html.contains("プッシュ通知: 受け取る"));
		print("TopActivity", Arrays.toString(top.getResources().getStringArray(R.array.tab_name_arr)) + " " + html);
	}

	/**
	 * Writes to standard output, so the route shows up in the test log.
	 */
	private static void print(String screen, String shows) {
		System.out.println("[画面] " + screen + ": " + shows);
	}
}
