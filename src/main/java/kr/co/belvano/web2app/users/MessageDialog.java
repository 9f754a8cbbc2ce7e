/*
 * Builds and shows a one-field text input dialog over the given Context. It inflates the
 * send_message layout and adds a commit button wired to the caller's listener and a cancel button
 * that only dismisses. The two show methods build the same dialog and differ only in the title
 * string. Each show call replaces the stored dialog and text field, so getAnswerText reads the
 * field from the most recent call and works only after a show method has run.
 */
package kr.co.belvano.web2app.users;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import kr.co.belvano.web2app.R;

public class MessageDialog {

	private Context context;
	private Dialog dialog;
	/**
	 * Assigned on every show call and null until the first one, so getAnswerText depends on a
	 * dialog having been built first.
	 */
	private EditText answerInput;

	public MessageDialog(Context c) {
		this.context = c;
	}

	/**
	 * Same build as showAnswerDialog except for the question_title string; the caller's listener
	 * receives the commit click and can read the typed text through getAnswerText.
	 */
	public void showQuestionDialog(DialogInterface.OnClickListener positive) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.send_message, null);
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		String title = context.getResources().getString(R.string.question_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positive);
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		builder.setTitle(title);
		dialog = builder.create();
		// The keyboard is requested from the show listener, once the dialog is on screen and the
		// field is attached to a window, rather than right after create.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}

	public void showAnswerDialog(DialogInterface.OnClickListener positive) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.send_message, null);
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		String title = context.getResources().getString(R.string.answer_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positive);
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		builder.setTitle(title);
		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}

	/**
	 * Reads the field inflated by the latest show call; the positive listener passed to a show
	 * method can call this inside its onClick to get what was typed.
	 */
	public String getAnswerText() {
		return answerInput.getText().toString();
	}

}
