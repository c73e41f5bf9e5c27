/*
 * Drives TopActivity after a real registration with ShopServer. It checks each tab's page and the
 * progress layout, page-driven screen brightness and reloading on a touch of the current tab. It
 * also checks the tab chosen by KEY_EXE_ACTION, link handling, the home button going back in
 * history and the error shown when the server is down.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class TopActivityTest extends AppTest {

	/** タブごとのHTML、要求中のプログレス、会員証の輝度、現在のタブのタッチで再読込 */
	@Test
	public void tabsLoadServerPages() throws Exception {
		// register(false) gives a customer without a push token, so the first tab reports 受け取らない.
		TopActivity top = open(TopActivity.class, register(false));
		TabHost tabHost = top.findViewById(android.R.id.tabhost);
		assertTrue(waitForHtml(top, "0").contains("プッシュ通知: 受け取らない"));

		// Switching tabs starts a request, so the progress layout must be visible straight away.
		tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(View.VISIBLE, top.mProgressLayout.getVisibility());
		// ShopServer numbers each store's customers from 000001, and every test has a new server,
		// so this customer is 000001.
		assertTrue(waitForHtml(top, "1").contains("会員番号 000001 さま限定"));

		tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(waitForHtml(top, "2").contains("<div id=\"app_bright\" data-val=\"1\">"));
		// ページのスクリプトが app_bright の data-val を渡す
		WebView web = webView(top, "2");
		ShadowWebView shadowWeb = shadowOf(web);
		// Robolectric's WebView renders no pages, so onPageFinished is called by hand; it must
		// load a javascript: URL that calls brightnessChange.
		shadowWeb.getWebViewClient().onPageFinished(web, "blarg://ignored");
		assertTrue(shadowWeb.getLastLoadedUrl().startsWith("javascript:window.activity.brightnessChange("));
		((WebFragment) shadowWeb.getJavascriptInterface("activity")).brightnessChange("1");
		// Runs any work that brightnessChange posted to the main thread before the window is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// A value of "1" must set full brightness, which is 1.0f; the delta of 0 requires an exact
		// match.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, top.getWindow().getAttributes().screenBrightness, 0f);

		// Kept so the test can later check, by identity, that the page was loaded again.
		ShadowWebView.LoadDataWithBaseURL shown = shadowWeb.getLastLoadDataWithBaseURL();
		// An ACTION_UP on the current tab's view must start a new request, and with it the
		// progress layout.
		tabHost.getCurrentTabView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, top.mProgressLayout.getVisibility());
		waitForHtml(top, "2");
		// A new LoadDataWithBaseURL object shows the page was loaded again, even though the HTML
		// may be identical.
		assertNotSame(shown, shadowWeb.getLastLoadDataWithBaseURL());

		tabHost.getTabWidget().getChildTabViewAt(0).performClick();
		// Leaving the card tab must give brightness back to the system (BRIGHTNESS_OVERRIDE_NONE).
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, top.getWindow().getAttributes().screenBrightness, 0f);
	}

	/** KEY_EXE_ACTION のタブ、http/https 以外のリンク、ホームで履歴を戻る */
	@Test
	public void exeActionTabLinksAndHomeButton() throws Exception {
		// "coupon" must select tab index 1.
		TopActivity top = open(TopActivity.class, register(false).putExtra("KEY_EXE_ACTION", "coupon"));
		assertEquals(1, ((TabHost) top.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(waitForHtml(top, "1").contains("<a href=\"tel:0000000000\">"));

		WebView web = webView(top, "1");
		// false means the WebView loads https links itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/001"));
		// true means the app handles tel: links, here by starting ACTION_VIEW with the same URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0000000000"));
		Intent call = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:0000000000", call.getAction() + " " + call.getDataString());
		// 開くアプリのないスキームでも落ちない
		shadowOf(mApp).checkActivities(true);
		// With checkActivities on, starting an Intent that nothing resolves throws
		// ActivityNotFoundException, so true here shows that exception was handled.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "none:0"));

		// Two history entries make going back possible.
		shadowOf(web).pushEntryToHistory("https://example.com/001");
		shadowOf(web).pushEntryToHistory("https://example.com/001/news");
		shadowOf(top).clickMenuItem(android.R.id.home);
		// One press of home must go back exactly once.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void connectionFailureShowsErrorAndHidesProgress() throws Exception {
		Intent topIntent = register(false);
		// The server is stopped before TopActivity opens, so its first request fails.
		mServer.stop(0);
		TopActivity top = open(TopActivity.class, topIntent);
		// The same message that VolleyBaseActivity.onError shows.
		assertEquals(top.getString(R.string.msg_connect_err_1), shadowOf(waitForDialog()).getMessage());
		assertEquals(View.GONE, top.mProgressLayout.getVisibility());
	}
}
