/*
 * Base class for the Robolectric tests. Before each test it starts a fresh ShopServer on a free
 * loopback port and builds mQr for store 001, and it stops the server afterwards. The helpers open
 * the Activities that the app starts, poll the main looper until a condition holds, and run a full
 * registration. Each test gets a new server, so customers from one test are unknown in the next.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velmenia.app.rightpj.push.PushWork;
import shop.ShopServer;

/** お店のサーバの代役を起動し、アプリの画面をたどる共通処理 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Application mApp;
	HttpServer mServer;
	/** お店のQRコードが示すURL */
	String mQr;

	@Before
	public void startServer() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, which getAddress then reports.
		mServer = ShopServer.start(0);
		// With port 50123, for example, this is the loopback URL on port 50123 ending in
		// ?store=001, the store ShopServer reads at REGIST.
		mQr = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/?store=001";
		// Granted up front; SplashActivityTest denies it again to test the refusal path.
		shadowOf(mApp).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	SharedPreferences prefs() {
		return mApp.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
	}

	/** ランチャーの Intent で起動します */
	SplashActivity startSplash() {
		return open(SplashActivity.class, mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails the test if the app started some other screen; an implicit Intent has no component
		// and would throw here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the Activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** メインスレッドを進めながら、最大10秒待ちます */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give roughly ten seconds, plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			// Runs pending main-thread work, so replies that Volley or FcmWork post from other
			// threads get handled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Gives the server and the network threads time to make progress.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** 次に起動される Activity */
	Intent waitForStart() throws InterruptedException {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the Intent; each poll removes one started
		// Intent from the queue.
		waitFor(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		return started[0];
	}

	AlertDialog waitForDialog() throws InterruptedException {
		// The dialog must be showing, not merely created.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** QRコードで登録し、開かれる TopActivity の Intent を返します */
	Intent register(boolean push) throws InterruptedException {
		// TopActivityTest expects the first tab to report no push token after register(false).
		PushWork.setPushFlg(mApp, push);
		open(LoadingActivity.class, new Intent(mApp, LoadingActivity.class).putExtra("SCAN_RESULT", mQr));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return waitForStart();
	}

	WebView webView(TopActivity top, String tab) {
		// Tab fragments are tagged by index as "0", "1" and "2", and each one's root view is its
		// WebView.
		return (WebView) top.getSupportFragmentManager().findFragmentByTag(tab).getView();
	}

	/** 要求が終わるのを待ち、タブのHTMLを返します */
	String waitForHtml(TopActivity top, String tab) throws InterruptedException {
		// A GONE progress layout is taken to mean the request has finished.
		waitFor(() -> top.mProgressLayout.getVisibility() == View.GONE);
		// Reads the HTML from the last loadDataWithBaseURL call on that tab.
		return shadowOf(webView(top, tab)).getLastLoadDataWithBaseURL().data;
	}
}
