/*
 * AlertDialog subclass that only forwards its context, adding no behavior.
 */
package com.Telbemex.ui;

import android.app.AlertDialog;
import android.content.Context;

public class MyDialog extends AlertDialog {

	public MyDialog(Context context) {
		super(context);
	}

}
