/*
 * Checks that a QR code without the store parameter is refused. ShopServer answers that REGIST
 * with ERROR and a MESSAGE, the app shows the message, and OK starts QrStartActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package jp.co.velmenia.app.rightpj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class LoadingActivityTest extends AppTest {

	@Test
	public void refusedQrShowsMessageAndReturnsToQrScreen() throws Exception {
		// Dropping the query leaves ShopServer no store to read.
		String qr = mQr.replace("?store=001", "");
		open(LoadingActivity.class, new Intent(mApp, LoadingActivity.class).putExtra("SCAN_RESULT", qr));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		AlertDialog dialog = waitForDialog();
		assertEquals("このQRコードはお店のものではありません。", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent back = waitForStart();
		assertEquals(QrStartActivity.class.getName(), back.getComponent().getClassName());
		// Compared with getFlags as a whole, so no other flag may be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
	}
}
