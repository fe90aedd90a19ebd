/*
 * Single-button message dialog whose text comes either directly or from a string resource id
 * resolved by ViewProcess.getString. The OK button only dismisses. Null or empty text is replaced
 * by a fixed connection-failure message.
 */
package com.melmetor.ccn.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.ViewProcess;

public class AlertOkDialog extends Dialog {

	public AlertOkDialog(Context context, int idx) {
		this(context, ViewProcess.getString(idx));
	}
	
	public AlertOkDialog(Context context, String str) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_ok);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Width fills the screen and height is 40% of the display height, e.g. 1920 px tall gives
		// 768 px.
		lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.40);

		TextView contents = findViewById(R.id.dialog_contents);
		if(str == null || str.isEmpty()) {
			contents.setText("Failed to connect to the service. Please check your internet connection or network coverage and try again.");
		} else {
			contents.setText(str);
		}

		TextView okBtn = findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
