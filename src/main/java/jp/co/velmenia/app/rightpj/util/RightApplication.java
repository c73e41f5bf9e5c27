/*
 * Holds one flag for as long as the app process lives, set and read through its accessors.
 */
package jp.co.velmenia.app.rightpj.util;

import android.app.Application;

public class RightApplication extends Application {

	/** TopActivityが起動中かどうか */
	private boolean mTopFlag;

	public boolean isTopFlag() {
		return mTopFlag;
	}

	public void setTopFlag(boolean topFlag) {
		mTopFlag = topFlag;
	}
}
