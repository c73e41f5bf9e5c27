/*
 * Builds a one-button alert dialog from the title and message that newInstance saves, and hands
 * the caller's code back to the hosting Activity when OK is pressed. The host must implement
 * OnErrorDialogButtonClickListener. In VolleyBaseActivity, code -1 means a connection failure and
 * 9999 means a message from the server.
 */
package jp.co.velmenia.app.rightpj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** エラーダイアログ: OKは表示元Activityへコードと共に通知します */
public class ErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public interface OnErrorDialogButtonClickListener {
		void onErrorPositiveClick(int code);
	}

	/**
	 * The code is stored unchanged and given back to the host as is.
	 */
	public static ErrorDialogFragment newInstance(int code, String title, String msg) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("code", code);
		args.putString("title", title);
		args.putString("msg", msg);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("msg"))
				.setPositiveButton(android.R.string.ok, this)
				.create();
	}

	/**
	 * OK is the only button, so which is not checked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((OnErrorDialogButtonClickListener) getActivity()).onErrorPositiveClick(getArguments().getInt("code"));
	}
}
