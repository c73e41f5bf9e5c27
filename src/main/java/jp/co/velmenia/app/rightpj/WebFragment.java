/*
 * WebView fragment that shows one tab's server-supplied HTML. TopActivity passes the HTML in
 * through setHTML. After each page finishes loading, injected JavaScript reads the data-val of the
 * "app_bright" element and calls brightnessChange through the "activity" bridge. brightnessChange
 * sets the window to full brightness for "1" and back to the system setting otherwise. Links other
 * than http or https are handed to other apps, and back and reload act on the WebView's own
 * history.
 */
package jp.co.velmenia.app.rightpj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.co.velmenia.app.rightpj.util.Util;

public class WebFragment extends Fragment{

	public static String KEY_PAGE_TYPE = "KEY_PAGE_TYPE";
	public static int PAGE_TYPE_COUPON = 0;
	public static int PAGE_TYPE_CUST = 1;
	/**
	 * Page types that TopActivity puts into each tab's arguments under KEY_PAGE_TYPE.
	 */
	public static int PAGE_TYPE_MSGW = 2;
	
	private WebView mWebView;
	/**
	 * Created with the looper of the thread that constructs the fragment, and used to apply
	 * brightness changes requested from page scripts.
	 */
	private Handler brightnessHandler = new Handler();

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = (WebView) inflater.inflate(R.layout.top_1, container, false);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Cached resources are used even when expired, and the network is used only when nothing
		// is cached.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Page scripts reach this fragment's @JavascriptInterface methods, such as
		// brightnessChange, as window.activity.
		mWebView.addJavascriptInterface(this, "activity");

		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				/**
				 * タブ切り替えでの輝度制御
				 */
				String js = "javascript:";
				js += "window.activity.brightnessChange(";
				// A page without the app_bright element passes 0, which resets brightness to the
				// system setting.
				js += "document.getElementById(\"app_bright\") != null ? document.getElementById(\"app_bright\").dataset.val : 0";
				js += ");";

				view.loadUrl(js);
			}

			/* (非 Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load http and https itself; other schemes go to
				// ACTION_VIEW. When no app handles them, the error is only logged, and true stops
				// the WebView from loading them.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}

				// http/https以外のスキームは別アプリで開く
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Util.addLog(1, e.getMessage());
				}

				return true;
			}
		});

		return mWebView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		TopActivity activity =(TopActivity) WebFragment.this.getActivity();
		// Makes the tab bar visible whenever this tab resumes; the cast requires the host to be a
		// TopActivity.
		activity.mTabWidget.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		if (mWebView != null) {
            // The WebView is detached from its parent and its clients are cleared before destroy;
            // with the field then null, back and reload return false.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
        
			mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
	}
	
	/**
	 * HTMLセット
	 * 
	 * @param html
	 */
	public void setHTML(String html) {
		// The HTML is decoded as UTF-8, and relative URLs in it resolve against the given base
		// URL.
		mWebView.loadDataWithBaseURL("blarg://ignored", html, "text/html",
				"utf-8", null);
	}
	

	// ページ側の指定が"1"なら画面輝度を最大にし、それ以外はシステム設定に戻す
	@JavascriptInterface
	public void brightnessChange(final String src) {
		// Bridge calls arrive on a WebView background thread, so the window change is posted to
		// the handler. A failure, such as the fragment having no activity, is only logged.
		brightnessHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Activity activity = getActivity();
					WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();

					if (src != null && src.equals("1")) {
						layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
					} else {
						layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					}

					activity.getWindow().setAttributes(layoutParams);

				} catch (Exception e) {
					Util.addLog(1, e.getMessage());
				}
			}
		});
	}
	
	public boolean back() {
		// Returns true only when a history step was taken; otherwise it returns false and does
		// nothing.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else {
			return false;
		}
	}

	public boolean reload() {
		if (mWebView != null) {
			mWebView.reload();
			return true;
		}
		
		return false;
	}
}
