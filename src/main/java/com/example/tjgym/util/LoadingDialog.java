/*
 * A title-less dialog that shows a layout chosen by the caller.
 */
package com.example.tjgym.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int layoutResId) {
		super(context);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}
}
