/*
 * Two-button dialog that back and outside touches cannot close, so it closes only through
 * listeners the caller attaches with the two setters. Neither button does anything by default. Its
 * text is a string or a resource id resolved by ViewProcess.getString.
 */
package com.melmetor.ccn.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.ViewProcess;

public class AlertTwoBtnDialog extends Dialog {

	private Button btnRight, btnLeft;
	
	public AlertTwoBtnDialog(Context context, int stringIdx, int btnRightStringIdx, int btnLeftStringIdx) {
		this(context, ViewProcess.getString(stringIdx), btnRightStringIdx, btnLeftStringIdx);
	}

	public AlertTwoBtnDialog(Context context, String str, int btnRightStringIdx, int btnLeftStringIdx) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_two_btn);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.40);

		TextView textContents = findViewById(R.id.text_contents);
		textContents.setText(str);

		btnRight = findViewById(R.id.btn_right);
		// setText(int) treats the value as a string resource id, so both button labels must be
		// resource ids.
		btnRight.setText(btnRightStringIdx);

		btnLeft = findViewById(R.id.btn_left);
		btnLeft.setText(btnLeftStringIdx);
	}

	/**
	 * The buttons are looked up in the constructor, so these setters work any time after
	 * construction.
	 */
	public void setBtnRightOnClickListener(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	public void setBtnLeftOnClickListener(View.OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}
}
