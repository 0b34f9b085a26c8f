/*
 * Asks for a user ID and passes the typed text to the exam_filter_answer_list_activity that opened
 * the dialog; OK or the keyboard's Done/Enter both submit, and Cancel closes without passing
 * anything.
 */
package com.Telbemex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Telbemex.R;

public class inputUserDialog extends Dialog {

	private final exam_filter_answer_list_activity turn;

	@Override
	protected void onStart() {
		super.onStart();
		EditText pageTextEdit = (EditText) this.findViewById(R.id.pageUserTextEdit);
		// Clears the field each time the dialog is shown, so a reopened dialog does not keep the
		// last ID.
		pageTextEdit.setText("");
	}

	public inputUserDialog(Context context) {
		super(context);
		// The context must be that activity; any other context makes this cast throw
		// ClassCastException.
		turn = (exam_filter_answer_list_activity) context;

		this.setTitle("输入用户ID");
		this.setContentView(R.layout.input_user);

		Button button = (Button) this.findViewById(R.id.okButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				okAndDismiss();
			}
		});

		Button btnCancel = (Button) this.findViewById(R.id.cancelButton);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		EditText pageTextEdit = (EditText) this.findViewById(R.id.pageUserTextEdit);
		pageTextEdit.setText("");

		pageTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL covers Enter from a hardware keyboard; other actions return false and
				// keep their default handling.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
					okAndDismiss();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * 设置用户，保存后关闭对话框
	 */
	private void okAndDismiss() {
		setUser();
		dismiss();
	}

	/**
	 * 把输入的用户ID交给调用的页面
	 */
	private void setUser() {
		EditText pageTextEdit = (EditText) findViewById(R.id.pageUserTextEdit);
		String sTotalPages = pageTextEdit.getText().toString();
		// The text is passed as typed, untrimmed and possibly empty.
		turn.setUser(sTotalPages);
	}
}
