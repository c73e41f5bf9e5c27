/*
 * A class whose only constructor accepts a Context and keeps nothing.
 */
package jp.co.velmenia.app.rightpj.db;

import android.content.Context;

public class DBAdapter {

	public DBAdapter(Context context) {
	}
}
