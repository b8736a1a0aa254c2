/*
 * Shows an error alert whose text is the update string, plus the given message on a new line when
 * there is one. Yes and No call the same listener, so the caller tells them apart by the which
 * argument. setClickListener has to be called before the dialog is created, because onCreateDialog
 * reads the field when it builds the buttons.
 */
package ru.renmeto.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.renmeto.R;

public class ErrorDialog extends DialogFragment {
	
	final String LOG_TAG = "Renmeto";
	private DialogInterface.OnClickListener clickListener;
	private String message;
	
	public ErrorDialog() {
	}
	
	public ErrorDialog(String message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	      .setTitle(R.string.error)
	      .setPositiveButton(R.string.yes, clickListener)
	      .setNegativeButton(R.string.no, clickListener)
	      .setMessage(getActivity().getResources().getString(R.string.update) + (message == null ? "" : "\n" + message));
		
		return builder.create();
	}
	
	public void setClickListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
}
