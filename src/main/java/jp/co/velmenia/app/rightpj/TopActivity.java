/*
 * Main screen with one tab per entry of R.array.tab_name_arr, each holding a WebFragment. Picking
 * a tab, or tapping the current one again, shows a progress overlay and sends the MSGW, COUPON or
 * CUST request for tabs 0, 1 and 2. Each response's HTML_DATA is loaded into the visible fragment
 * only if that tab is still current. The overlay is hidden on every response or error. The
 * application's top flag is true while this activity exists, and a KEY_EXE_ACTION extra chooses
 * the first tab.
 */
package jp.co.velmenia.app.rightpj;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.Map;

import jp.co.velmenia.app.rightpj.db.DBAdapter;
import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.util.RightApplication;

public class TopActivity extends VolleyBaseActivity implements ConfirmationDialogFragment.OnConfirmDialogButtonClickListener, ErrorDialogFragment.OnErrorDialogButtonClickListener, TabHost.OnTabChangeListener{

	// ダイアログID
	public final static int DIALOG_CONFIRM_DELETE_MESSAGE 				= 0;
	public final static int DIALOG_CONFIRM_NEW_MESSAGE_1 				= 1;
	public final static int DIALOG_CONFIRM_NEW_MESSAGE_2 				= 2;
	public final static int DIALOG_VERSION_UPDATE						= 3;

	/**
	 * Icons are indexed by tab position, with the _F array used for the selected tab;
	 * updateTabDisplay reads both by index, so tab_name_arr can have at most three entries.
	 */
	final int[] ICON_IMG_ID_ARRAY = {
			R.drawable.top_tab_1_ic,
			R.drawable.top_tab_2_ic,
			R.drawable.top_tab_3_ic,
	};

	final int[] ICON_IMG_ID_ARRAY_F = {
			R.drawable.top_tab_1_ic_f,
			R.drawable.top_tab_2_ic_f,
			R.drawable.top_tab_3_ic_f,
	};

	private FragmentTabHost mTabHost;
	public LinearLayout mProgressLayout;

	DBAdapter dbAdapter;
	/** タブ用のアイコンラベル */
	private TextView[] mTabChildViewArr;

	/** タブ */
	TabWidget mTabWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		RightApplication app = (RightApplication)getApplication();
		// SplashActivity reads this flag to close itself instead of starting a second top screen.
		app.setTopFlag(true);

		mProgressLayout = findViewById(R.id.progress_layout);

		dbAdapter = new DBAdapter(this);

		ActionBar actionBar = getActionBar();
		actionBar.hide();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

		//タブの作成
		mTabHost = findViewById(android.R.id.tabhost);
		// Tab fragments are placed in the R.id.content container and managed by the support
		// FragmentManager under each tab's tag.
		mTabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.content);
		mTabWidget = findViewById(android.R.id.tabs);

		LayoutInflater inflater = getLayoutInflater();

		// タブ名称ラベルの配列
		String[] titleLabels = getResources().getStringArray(R.array.tab_name_arr);

		// 各タブのビューを作成します。
		int tabCnt = titleLabels.length;
		mTabChildViewArr = new TextView[tabCnt];

		for (int i = 0; i < tabCnt; i++) {
			TextView textView = (TextView) inflater.inflate(R.layout.tab_content, null);
			textView.setText(titleLabels[i]);

			// タブアイコンをセット
			mTabChildViewArr[i] = textView;

			Bundle bundle = new Bundle();
			//HTML種別の追加

			if(i==0){
				bundle.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_MSGW);
			} else if(i==1){
				bundle.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_COUPON);
			} else if(i==2){
				bundle.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_CUST);
			}

			// onTabChanged does not fire for the tab that is already current, so ACTION_UP on the
			// current tab's view reloads it here and consumes the event. Touches on other tabs
			// return false so that TabHost switches tabs.
			textView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//遷移処理
					int action = event.getAction();
					if (MotionEvent.ACTION_UP == action && v.equals(mTabHost.getCurrentTabView())) {
						int noTab = mTabHost.getCurrentTab();
						tabSelect(noTab);
						return true;
					}
					return false;
				}
			});

			// The tag is the tab index as a string; onTabChanged parses it back, and the onRes_*
			// methods compare the current tag with "0", "1" and "2".
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(i)).setIndicator(textView);
			mTabHost.addTab(tabSpec, WebFragment.class, bundle);
		}

		mTabHost.setOnTabChangedListener(this);

		// 各タブの選択状態をタブごとに変更します。
		updateTabDisplay(mTabHost.getCurrentTab());
		mProgressLayout.setVisibility(View.GONE);

		//別処理
		Intent intent = getIntent();
		String exe_action = intent.getStringExtra("KEY_EXE_ACTION");
		if(exe_action != null){
			// An unknown action value falls back to tab 0.
			int no=0;
			if(exe_action.equals("msg")){
				no = 0;
			} else if(exe_action.equals("coupon")){
				no = 1;
			} else if(exe_action.equals("cust")){
				no = 2;
			}

			// Adding the first tab already made tab 0 current, so switching to tab 1 or 2 fires
			// onTabChanged and loads that tab. Tab 0 causes no change, so it must be loaded
			// explicitly.
			mTabHost.setCurrentTab(no);
			if(no == 0){
				//データ読みだし・書き込み
				tabSelect(no);
			}
		} else {
			// For the same reason, tab 0 is loaded explicitly rather than through onTabChanged.
			mTabHost.setCurrentTab(0);
			tabSelect(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Activity処理 :
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RightApplication app = (RightApplication)getApplication();
		app.setTopFlag(false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		//戻るボタン
		case android.R.id.home:
			// The home item asks the current tab's fragment to step back in its WebView history,
			// then continues to the default handling.
			String strTag = mTabHost.getCurrentTabTag();
			Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(strTag);
			((WebFragment) fragment).back();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ActivityTab処理 :
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public void onTabChanged(String tabId) {
		int no = Integer.parseInt(tabId);
		//画面輝度をシステム設定に戻す
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Clears any full-brightness override that a previous tab's page set through
		// WebFragment.brightnessChange; the new page can set it again when it finishes loading.
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);

		tabSelect(no);

	}

	private void tabSelect(int no){
		// An index outside 0–2 sends no request and only refreshes the tab styling.
		if(no == 0){
			mProgressLayout.setVisibility(View.VISIBLE);
			startConnectionMSGW();
		} else if(no == 1){
			mProgressLayout.setVisibility(View.VISIBLE);
			startConnectionCOUPON();
		} else if(no == 2){
			mProgressLayout.setVisibility(View.VISIBLE);
			startConnectionCUST();
		}

		updateTabDisplay(no);
	}

	/**
	 * 各タブの選択状態をタブごとに変更します。
	 *
	 * @param selectId 選択中のタブインデックス
	 */
	public void updateTabDisplay(int selectId) {
		// -1 means "use the current tab", so callers can refresh the styling without knowing the
		// index.
		if(selectId==-1){

			selectId = mTabHost.getCurrentTab();
		}

		for (int i = 0; i < mTabChildViewArr.length; i++) {
			int textColor = R.color.tab_text;
			int iconImgId = ICON_IMG_ID_ARRAY[i];
			if (selectId == i) {
				textColor = R.color.tab_text_focus;
				iconImgId = ICON_IMG_ID_ARRAY_F[i];
			}
			TextView labelView = mTabChildViewArr[i];

			// タブアイコン指定
			labelView.setCompoundDrawablesWithIntrinsicBounds(0, iconImgId, 0, 0);

			// ラベルの文字色を変更する
			labelView.setTextColor(getResources().getColor(textColor));
		}
	}

	@Override
	public void onRes_MSGW(HttpConnectItem item, Map<String, String> list) {
		super.onRes_MSGW(item, list);
		// If the user switched tabs before this response arrived, the HTML is dropped; the overlay
		// is hidden either way.
		if(mTabHost.getCurrentTabTag().equals("0")){
			String strTag = mTabHost.getCurrentTabTag();
			Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(strTag);
			((WebFragment) fragment).setHTML(list.get("HTML_DATA"));
		}
		mProgressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onRes_COUPON(HttpConnectItem item, Map<String, String> list) {
		super.onRes_COUPON(item, list);
		if(mTabHost.getCurrentTabTag().equals("1")){
			String strTag = mTabHost.getCurrentTabTag();
			Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(strTag);
			((WebFragment) fragment).setHTML(list.get("HTML_DATA"));
		}
		mProgressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onRes_CUST(HttpConnectItem item, Map<String, String> list) {
		super.onRes_CUST(item, list);
		if(mTabHost.getCurrentTabTag().equals("2")){
			String strTag = mTabHost.getCurrentTabTag();
			Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(strTag);
			((WebFragment) fragment).setHTML(list.get("HTML_DATA"));
		}
		mProgressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onError(HttpConnectItem item) {
		super.onError(item);

		// Hides the overlay on a failed request so the screen does not stay blocked.
		mProgressLayout.setVisibility(View.GONE);
	}
	/**
	 * 確認ダイアログイベントのオーバーライド
	 * @see jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment.OnConfirmDialogButtonClickListener#onConfirmPositiveClick(int)
	 */
	@Override
	public void onConfirmPositiveClick(int code) {

	}

	/* (非 Javadoc)
	 * @see jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment.OnConfirmDialogButtonClickListener#onConfirmNegativeClick(int)
	 */
	@Override
	public void onConfirmNegativeClick(int code) {

	}

	/**
	 * エラーボタンイベントオーバーライド処理 :
	 * @see jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment.OnErrorDialogButtonClickListener#onErrorPositiveClick(int)
	 */
	@Override
	public void onErrorPositiveClick(int code) {
	}

}
