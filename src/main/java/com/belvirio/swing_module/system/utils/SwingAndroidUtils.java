/*
 * Provides helpers for runtime permission checks, a single shared message dialog, and queuing
 * package downloads with the system DownloadManager. All dialog methods share the static dialog
 * field, and a new dialog is built only when that field is null. While one is open, later calls
 * drop their message without showing it. Every button handler dismisses the dialog and nulls the
 * field, and dismissSwingDialog clears it from outside. Downloads either go straight to
 * DownloadManager or first follow redirects on a background thread to learn the final URL.
 */
package com.belvirio.swing_module.system.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.control.dialog.SwingDialog;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SwingAndroidUtils {
	/**
	 * The one dialog currently open, or null when none is. Its Context is whatever the caller
	 * passed, held for as long as the dialog is.
	 */
	private static SwingDialog dialog;

	/**
	 * 권한 설정
	 * 
	 * @param context
	 * @param permissions
	 * @return Boolean
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		// A null context, a null array or an empty array all fall through to true.
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				// Returns at the first permission that is not granted, so one denial is enough for
				// false.
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Same as the one-button showSwingDialog, except that confirm also finishes the activity when
	 * the context is an Activity.
	 */
	public static void showFinishSwingDialog(String contentText, final Context context) {
		try {
			// dialog close
			if(dialog == null) {
				dialog = new SwingDialog(context);
				dialog.setContentText(contentText);
				dialog.setConfirmButtonText(context.getResources().getString(R.string.confirm));
				dialog.setConfirmButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Clearing the field is what lets the next show call build a new dialog.
						dialog = null;
						
						// activity finish
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				});
				dialog.show();
			}
		}
		catch (Exception e) {
			// it was not shown: let it go, so the next dialog can be
			dialog = null;
		}
	}
	
	public static void showSwingDialog(String contentText, final Context context) {
		try {
			// dialog close
			if(dialog == null) {
				dialog = new SwingDialog(context);
				dialog.setContentText(contentText);
				dialog.setConfirmButtonText(context.getResources().getString(R.string.confirm));
				dialog.setConfirmButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.show();
			}
		}
		catch (Exception e) {
			// it was not shown: let it go, so the next dialog can be
			dialog = null;
		}
	}
	
	/**
	 * Two-button variant: confirm calls onSuccess and cancel calls onFailure("error"), each after
	 * the dialog is closed and the field cleared. callbackHandler must be non-null when a button
	 * is pressed.
	 */
	public static void showSwingDialog(String contentText, String confirmButtonText, String cancelButtonText, final Context context, final CommonClientResponseHandler callbackHandler) {
		try {
			// dialog close
			if(dialog == null) {
				dialog = new SwingDialog(context);
				dialog.setContentText(contentText);
				dialog.setConfirmButtonText(confirmButtonText);
				dialog.setConfirmButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						dialog = null;
						
						callbackHandler.onSuccess();
					}
				});
				
				dialog.setCancelButtonText(cancelButtonText);
				dialog.setCancelButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						dialog = null;
						
						callbackHandler.onFailure("error");
					}
				});
				dialog.show();
			}
		}
		catch (Exception e) {
			// it was not shown: let it go, so the next dialog can be
			dialog = null;
		}
	}
	
	/**
	 * Nulls the field even when the dialog was not showing, and ignores any exception from
	 * dismiss.
	 */
	public static void dismissSwingDialog() {
		try {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// one that is no longer showing would block every later dialog
			dialog = null;
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Context Download
	 */
	public static void downloadUrl(boolean isRedirect, String url, String fileName, Context context) {
		// With isRedirect the request is handed to a background thread and this returns at once.
		// Otherwise it is queued here on the calling thread.
		if(isRedirect) {
			redirectDownloadUrl(url, fileName, context);
		} else {
			Uri source = Uri.parse(url);
			
			DownloadManager.Request request = new DownloadManager.Request(source);
			// Either Wi-Fi or mobile data may be used.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
	
			// The MIME type is always the Android package archive type, whatever the URL serves.
			request.setMimeType("application/vnd.android.package-archive");
			// The file goes under the public Downloads directory with the name given by the
			// caller.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					fileName);
			// The notification shows while the download runs and stays after it completes.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	
			manager.enqueue(request);
		}
	}
	
	/**
	 * Context Download
	 */
	public static void redirectDownloadUrl(final String url, final String fileName, final Context context) {
		// Network I/O runs on its own thread because Android rejects it on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL inputUrl = new URL(url);
					URLConnection conn = inputUrl.openConnection();
					System.out.println("orignal url: " + conn.getURL());
					conn.connect();
					System.out.println("connected url: " + conn.getURL());
					InputStream is = null;
					// Opening the input stream makes the connection follow redirects, so getURL
					// afterwards gives the final address. A failure here is logged and the last
					// URL the connection reports is still used.
					try {
						is = conn.getInputStream();
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
					System.out.println("redirected url: " + conn.getURL());
					if (is != null) {
						// The stream was opened only to resolve redirects and is closed without
						// being read.
						is.close();
					}
					// Any exception from here to the enqueue is caught and ignored, so the
					// download is quietly skipped.
					Uri source = Uri.parse(conn.getURL().toString());
					
					DownloadManager.Request request = new DownloadManager.Request(source);
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			
					request.setMimeType("application/vnd.android.package-archive");
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
							fileName);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					
					DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					manager.enqueue(request);
				}
				catch(Exception e) {
					
				}
			}
		}).start();
	}
}
