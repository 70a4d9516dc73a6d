/*
 * Asks the web server whether the installed version must be updated and, if so, shows a dialog
 * that opens the app's store page. doCheckUpdate sends the platform, installed versionName,
 * package name and APP_ID to common/check_hard_update. When the reply's result is "true", it posts
 * message 0 (mandatory) or 1 (optional) to mUpdateHandler. The handler calls updateMarket, which
 * builds the dialog from the context given to the constructor. A mandatory dialog has only the
 * update button; an optional one also gets a later button.
 */
package com.belvirio.swing_module.system.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.control.dialog.SwingDialog;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class SwingGooglePlayMarketUpdateModule {
	private Context context;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so the
	 * module must be built on a thread with a Looper, normally the main thread. The dialog is then
	 * shown on that thread.
	 */
	public Handler mUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// MandatoryUpdate = 'M',
			// OptionalUpdate = 'O'
			if (msg.what == 0) {
				updateMarket("M");
			} else if (msg.what == 1) {
				updateMarket("O");
			}
		}
	};
	
	public SwingGooglePlayMarketUpdateModule(Context context) {
		this.context = context;
	}
	
	@SuppressWarnings("deprecation")
	private void updateMarket(String hardUpdateMode) {
		try {
			// Uses the constructor's context, not the one passed to doCheckUpdate.
			final SwingDialog dialog = new SwingDialog(context); 
			dialog.setContentText(context.getResources().getString(R.string.come_out_new_version));
			dialog.setConfirmButtonText(context.getResources().getString(R.string.update));
			dialog.setConfirmButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						context.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri 
										.parse("market://details?id=" 
												+ context.getPackageName())
										)
								);
					} catch (ActivityNotFoundException e) {
						// 스토어 앱이 없는 기기: 웹의 스토어 페이지를 연다
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
					}
				}
			});
			
			// Only "M" drops the later button, so "O" and any other mode get one.
			if(!"M".equals(hardUpdateMode)) {
				dialog.setCancelButtonText(context.getResources().getString(R.string.later));
				dialog.setCancelButtonListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});	
			}
			dialog.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private long value(String version) {
		version = version.trim();
		if (version.contains(".")) {
			final int index = version.lastIndexOf(".");
			return value(version.substring(0, index)) * 100 + value(version.substring(index + 1));
		} else {
			return Long.valueOf(version);
		}
	}
	
	/**
	 * 서버 버전과 앱 버전이 다를경우 update
	 * @param context
	 */
	public boolean doCheckUpdate(Context context, final String hardUpdateMode) {
		String curName = context.getPackageName();
		
		RequestParams params = new RequestParams();
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		String curVer = packageInfo.versionName;
		
		
		// The parameters are sent as a GET query to the server base URL from SwingVariable.
		params.add("platform", "AND");
		params.add("current_version", curVer);
		params.add("app_unique_id", curName);
		params.add("app_id", SwingVariable.APP_ID);
		
		try {
			new SwingAsyncHttpClient(context).get(
					SwingVariable.getServerHttpUrl("common/check_hard_update"), params,
					
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try { 
								Map<String, Object> respDataMap = SwingUtils.jsonObjectToMap(response);
								// toString lets both a JSON true and the string "true" match; any
								// other value shows no dialog.
								if ("true".equals(respDataMap.get("result").toString())) {
									
									// A mode other than "M" or "O" posts nothing, so no dialog
									// appears even when an update is due.
									if ("M".equals(hardUpdateMode)) {
										mUpdateHandler.sendEmptyMessage(0);
									} else if ("O".equals(hardUpdateMode)) {
										mUpdateHandler.sendEmptyMessage(1);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Only the superclass runs on failure, so a failed check shows nothing to
						// the user.
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
						}
						
					});
		} catch (Exception e) { 
			e.printStackTrace();
		}
		// Always false: the request is asynchronous, and the outcome is delivered only through
		// mUpdateHandler.
		return false;
	}
}
