/*
 * Pairs an IF type with the form map to post; getParams returns that same map, so puts made
 * through it change what is sent.
 */
package jp.co.velmenia.app.rightpj.net.volley.item;

import java.util.Map;

/**
 * サーバへの1回の要求（IF種別と送信するフォームの値）
 */
public class HttpConnectItem {

	private String mConnectIfType;

	private Map<String, String> mParams;

	public HttpConnectItem(String connectIfType, Map<String, String> params) {
		mConnectIfType = connectIfType;
		mParams = params;
	}

	public String getConnectIfType() {
		return mConnectIfType;
	}

	public Map<String, String> getParams() {
		return mParams;
	}
}
