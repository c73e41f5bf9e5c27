/*
 * Tests the splash screen in three parts. The first covers the device ID and a refused permission.
 * The second covers the push question, a failed registration and an app update. The third covers a
 * start after registration. Each part checks only what lands in preferences, in dialogs and in the
 * started Intents.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import jp.co.velmenia.app.rightpj.push.PushWork;
import jp.co.velmenia.app.rightpj.util.Util;

public class SplashActivityTest extends AppTest {

	@Test
	public void deviceIdMadeOnceAndRefusedPermissionFinishes() throws Exception {
		// A fixed ANDROID_ID lets the test work out the expected device ID.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		String mac = ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		// The expected ID is the MD5 hex of the MAC address followed by ANDROID_ID, in the same
		// lowercase form that Util.stringToMD5 produces.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((mac + "a1b2c3d4").getBytes(StandardCharsets.UTF_8));

		startSplash();
		assertEquals(HexFormat.of().formatHex(md5), prefs().getString("PREF_KEY_DEVID", null));
		// Overwriting the ID and launching again checks that a saved ID is kept, not worked out
		// again.
		prefs().edit().putString("PREF_KEY_DEVID", "kept").commit();
		startSplash();
		assertEquals("kept", prefs().getString("PREF_KEY_DEVID", null));
		// Removes the Intents that both launches started, so they do not answer a later
		// waitForStart.
		waitForStart();
		waitForStart();

		// With the permission denied, the splash screen is expected to ask for it.
		shadowOf(mApp).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		SplashActivity splash = startSplash();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		// Plays the user's refusal back to the splash screen, which must then finish.
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pushQuestionFailureAndNewVersion() throws Exception {
		// With a choice already stored and the version unchanged, the flag must stay false after
		// the launch.
		PushWork.setPushFlg(mApp, false);
		Util.saveCurrentAppVersionCode(mApp);
		SplashActivity splash = startSplash();
		waitForStart();
		assertFalse(PushWork.isPushFlgOk(mApp));

		// Called directly to ask the push question again.
		splash.showConfirmDialog();
		AlertDialog question = waitForDialog();
		assertEquals(splash.getString(R.string.dialog_title_1), shadowOf(question).getTitle());
		// Declining stores false; the isPushFlgInit check then shows the key exists, which tells
		// "declined" apart from "never asked".
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForStart();
		assertFalse(PushWork.isPushFlgOk(mApp));
		assertFalse(PushWork.isPushFlgInit(mApp));

		splash.showConfirmDialog();
		// Accepting stores true.
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStart();
		assertTrue(PushWork.isPushFlgOk(mApp));

		// Code 1 is what FcmWork reports when no token could be had; the test expects the
		// msg_connect_err_3 error dialog, and pressing OK finishes the splash screen.
		splash.onPushRegisterCallback(1, null);
		AlertDialog error = waitForDialog();
		assertEquals(splash.getString(R.string.msg_connect_err_3), shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(splash::isFinishing);

		// A saved version of 0 makes the launch look like an update, given any current version
		// code other than 0, and the test expects the flag to be true afterwards.
		PushWork.setPushFlg(mApp, false);
		prefs().edit().putInt("PREF_KEY_APP_VERSION", 0).commit();
		startSplash();
		waitForStart();
		assertTrue(PushWork.isPushFlgOk(mApp));
	}

	@Test
	public void registeredStartSendsNotifyThenOpensTop() throws Exception {
		register(false);
		// With the flag unset again, the first tab must report push on, so this start has to have
		// sent a token.
		PushWork.resetPushFlg(mApp);
		startSplash();
		TopActivity top = open(TopActivity.class, waitForStart());
		assertTrue(waitForHtml(top, "0").contains("プッシュ通知: 受け取る"));
		// 通知から開くと、タブを指定して自分は閉じる
		assertTrue(open(SplashActivity.class, new Intent(mApp, SplashActivity.class).putExtra("KEY_EXE_ACTION", "coupon")).isFinishing());
	}
}
