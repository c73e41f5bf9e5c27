/*
 * Posts form requests to the URL saved under PREF_KEY_POST_URL and routes each JSON reply to the
 * onRes_ method that matches the request's IF type. A startConnection method builds an
 * HttpConnectItem with createItem, and connect queues it on a Volley queue that is created on
 * first use. dispatch then flattens the reply into a string map and picks the handler. Network
 * errors and bodies that are not JSON objects both end in onError. The default handlers only show
 * the server's MESSAGE, and every value sent is read from the PREF_NAME_APP_SETTING preferences.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.util.Util;

/**
 * QRコードが示すサーバへフォームをPOSTし、JSONの応答をIF種別ごとのonRes_Xへ渡すActivity
 */
public abstract class VolleyBaseActivity extends FragmentActivity implements ErrorDialogFragment.OnErrorDialogButtonClickListener {

	/**
	 * Created on the first connect and reused for every later request from this Activity.
	 */
	private RequestQueue mRequestQueue;

	/**
	 * REGIST sends only IF, DEVID and the scanned QR text; each other request also carries the
	 * saved store, customer code and password.
	 */
	public void startConnectionREGIST(String qr) {
		HttpConnectItem item = createItem("REGIST", false);
		item.getParams().put("QR", qr);
		connect(item);
	}

	public void startConnectionNOTIFY() {
		HttpConnectItem item = createItem("NOTIFY", true);
		// An empty string is sent when no push token has been saved yet.
		item.getParams().put("TOKEN", getPreference().getString("PREF_KEY_PUSH_TOKEN", ""));
		connect(item);
	}

	public void startConnectionMSGW() {
		connect(createItem("MSGW", true));
	}

	public void startConnectionCOUPON() {
		connect(createItem("COUPON", true));
	}

	public void startConnectionCUST() {
		connect(createItem("CUST", true));
	}

	/**
	 * Each default handler only shows MESSAGE; a subclass can override it to use the rest of the
	 * reply.
	 */
	public void onRes_REGIST(HttpConnectItem item, Map<String, String> list) {
		showServerMessage(list);
	}

	public void onRes_NOTIFY(HttpConnectItem item, Map<String, String> list) {
		showServerMessage(list);
	}

	public void onRes_MSGW(HttpConnectItem item, Map<String, String> list) {
		showServerMessage(list);
	}

	public void onRes_COUPON(HttpConnectItem item, Map<String, String> list) {
		showServerMessage(list);
	}

	public void onRes_CUST(HttpConnectItem item, Map<String, String> list) {
		showServerMessage(list);
	}

	/**
	 * 接続に失敗した場合
	 */
	public void onError(HttpConnectItem item) {
		// Reached for Volley failures and for replies that fail to parse; pressing OK returns code
		// -1 through onErrorPositiveClick.
		Util.showErrorDialog(getSupportFragmentManager(), -1, getString(R.string.dialog_title_2), getString(R.string.msg_connect_err_1));
	}

	private SharedPreferences getPreference() {
		return getSharedPreferences("PREF_NAME_APP_SETTING", MODE_PRIVATE);
	}

	/**
	 * IF種別と端末ID、customerなら店舗・顧客コード・パスワードを送る要求
	 */
	private HttpConnectItem createItem(String ifType, boolean customer) {
		SharedPreferences preference = getPreference();
		Map<String, String> params = new HashMap<String, String>();
		// The same IF string is kept in the item, so dispatch can choose the handler when the
		// reply comes back.
		params.put("IF", ifType);
		// A missing preference reads as an empty string, so the request is still sent with that
		// field empty.
		params.put("DEVID", preference.getString("PREF_KEY_DEVID", ""));
		if (customer) {
			params.put("STORE", preference.getString("PREF_KEY_STORE_SERIAL", ""));
			params.put("CUST", preference.getString("PREF_KEY_CUSTOMER_CODE", ""));
			params.put("PASS", preference.getString("PREF_KEY_PASSWORD", ""));
		}
		return new HttpConnectItem(ifType, params);
	}

	private void connect(final HttpConnectItem item) {
		// The queue is started with the application context, so it does not hold on to this
		// Activity.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		// The whole scanned QR text serves as the URL, as stored by Util.savePostUrlFromQR.
		String url = getPreference().getString("PREF_KEY_POST_URL", "");
		mRequestQueue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				// 画面の表示（タブのフラグメントの作成）を待ってから応答を渡します
				getWindow().getDecorView().post(new Runnable() {
					@Override
					public void run() {
						dispatch(item, response);
					}
				});
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley calls this for timeouts, connection failures and non-2xx statuses alike.
				onError(item);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map as the POST body, so every value set in createItem
				// and startConnection is sent.
				return item.getParams();
			}
		});
	}

	/**
	 * 応答のJSONを文字列のMapにし、要求のIF種別のonRes_Xへ渡します
	 */
	private void dispatch(HttpConnectItem item, String response) {
		Map<String, String> list = new HashMap<String, String>();
		try {
			// A body that is not a JSON object throws JSONException here and ends in onError, so
			// no onRes_ handler runs.
			JSONObject json = new JSONObject(response);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Non-string values are stored in their text form, for example the number 1
				// becomes "1".
				list.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			onError(item);
			return;
		}
		// Any type other than the four listed falls through to onRes_CUST.
		switch (item.getConnectIfType()) {
			case "REGIST":
				onRes_REGIST(item, list);
				break;
			case "NOTIFY":
				onRes_NOTIFY(item, list);
				break;
			case "MSGW":
				onRes_MSGW(item, list);
				break;
			case "COUPON":
				onRes_COUPON(item, list);
				break;
			default:
				onRes_CUST(item, list);
				break;
		}
	}

	private void showServerMessage(Map<String, String> list) {
		String msg = list.get("MESSAGE");
		// A missing or empty MESSAGE shows nothing; for example, {"RESULT":"SUCCESS"} produces no
		// dialog.
		if (msg != null && msg.length() > 0) {
			//OKでQR画面へ戻る
			Util.showErrorDialog(getSupportFragmentManager(), 9999, getString(R.string.dialog_title_2), msg);
		}
	}
}
