/*
 * A dialog sized as a fraction of a given screen size, laid out from confirmwindow with a 0.6 dim
 * behind it. Touching outside it does not close it.
 */
package com.teldefen.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.teldefen.greatmaster.R;

public class ConfirmDialog extends Dialog{
	private int width;
	private int height;
	public ConfirmDialog(Context context,int theme,int width,int height){
		super(context,theme);
		this.width=width;
		this.height=height;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmwindow);
		Window confirmwindow=this.getWindow();
		WindowManager.LayoutParams params=confirmwindow.getAttributes();
		params.dimAmount=0.6f;
		// Sizes scale from a 1280×720 reference, where the dialog is 605×301. On 1920×1080,
		// 1920*605/1280 = 907 and 1080*301/720 = 451, with integer division truncating.
		params.height=height*301/720;
		params.width=width*605/1280;
		confirmwindow.setAttributes(params);
		this.setCanceledOnTouchOutside(false);
	}
}
