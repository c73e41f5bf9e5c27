/*
 * Builds a two-button alert dialog from the arguments that newInstance saves, and reports the
 * pressed button to the hosting Activity along with the caller's code. The title, message, labels
 * and code live in the fragment's argument Bundle, so they are still there when the fragment is
 * re-created. The host Activity must implement OnConfirmDialogButtonClickListener, or the cast in
 * onClick throws ClassCastException.
 */
package jp.co.velmenia.app.rightpj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** 確認ダイアログ: ボタンは表示元Activityへコードと共に通知します */
public class ConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public interface OnConfirmDialogButtonClickListener {
		void onConfirmPositiveClick(int code);

		void onConfirmNegativeClick(int code);
	}

	/**
	 * buttons needs at least two labels: index 0 becomes the positive button and index 1 the
	 * negative one, and fewer makes onCreateDialog throw.
	 */
	public static ConfirmationDialogFragment newInstance(int code, String title, String msg, String[] buttons) {
		ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putInt("code", code);
		args.putString("title", title);
		args.putString("msg", msg);
		args.putStringArray("buttons", buttons);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] buttons = getArguments().getStringArray("buttons");
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("msg"))
				.setPositiveButton(buttons[0], this)
				.setNegativeButton(buttons[1], this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		OnConfirmDialogButtonClickListener listener = (OnConfirmDialogButtonClickListener) getActivity();
		int code = getArguments().getInt("code");
		// Only two buttons are set, so every value other than BUTTON_POSITIVE here is the negative
		// button.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			listener.onConfirmPositiveClick(code);
		} else {
			listener.onConfirmNegativeClick(code);
		}
	}
}
