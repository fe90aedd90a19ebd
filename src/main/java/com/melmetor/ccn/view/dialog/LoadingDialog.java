/*
 * Borderless loading dialog in the TransDialog style that back and outside touches cannot cancel,
 * so the caller must dismiss it.
 */
package com.melmetor.ccn.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.melmetor.ccn.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.TransDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
}
