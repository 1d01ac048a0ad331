/*
 * Base dialog that cannot be closed by touching outside it and that keeps one loading indicator,
 * created on the first showLoading call and reused after that. The constructor casts the context
 * to Activity, so a context that is not an Activity throws ClassCastException.
 */
package com.renrolix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

class BaseDialog extends Dialog{
	protected Context context;
	protected Activity activity;
	private ProgressDialog loadingDialog;
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.activity = (Activity) context;
	}
	
	public void showLoading(String message) {
		if (loadingDialog == null){
			loadingDialog = new ProgressDialog(context);
		}
		loadingDialog.showMessage(message);
	}
	
	public void dismissLoading(){
		if(loadingDialog != null){
			loadingDialog.cancel();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCanceledOnTouchOutside(false);
	}
	
	protected void showToast(String message){
		ToastHelper.show(context, message);
	}
	
}
