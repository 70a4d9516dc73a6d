/*
 * Base activity that wires push notifications into the app and rebuilds cached app state. onCreate
 * starts OneSignal and applies the saved "push" preference. Whenever a device id becomes known, it
 * is stored in SwingSingleton and sent to the server through onUserRefresh. The notification
 * handlers stash the payload in the static NEW_MESSAGE_OBJECT and route it on the main looper,
 * either to onNewPush, which opens MessageActivity or loads a link, or to the web-view-only path
 * that reads title, body and link directly. initApplication runs on create and on every resume,
 * reloading server URL, user, app and build data from shared preferences whenever the singleton
 * lacks them.
 */
package com.belvirio.swing_module.activity.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.main.SwingMainActivity;
import com.belvirio.swing_module.activity.message.MessageActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.plugin.module.SwingLoginPluginModule;
import com.belvirio.swing_module.system.model.UserInfoModel;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.resource.AppData;
import com.belvirio.swing_module.system.resource.BuildData;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 공통으로 사용되는 함수
 */
public class CommonActivity extends FragmentActivity implements OSSubscriptionObserver{

	public static final String FRAGMENT_NOTIFICATION_TAG = "FRAGMENT_NOTIFICATION_TAG";


	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	/**
	 * Starts true, is set in onResume and is cleared in onPause. The 100 ms delayed notification
	 * runnables act only when it is true at the moment they run.
	 */
	private boolean isResume = true;

	/**
	 * Pending push payload shared by all instances. In web-view-only mode it holds title, body and
	 * an optional link; otherwise it holds the raw payload with its "meta" object. The handlers
	 * inside onCheckNewPush and onCheckNewPushForWebView set it back to null.
	 */
	public static JSONObject NEW_MESSAGE_OBJECT;

	public String mId = "";
	private String mAppId = "";

	public String getId() {
		return mId;
	}
	public void setId(String mId){ this.mId = mId; }

	public String getAppId() {
		return mAppId;
	}
	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	@Override
	public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

		// Acts only on the change from unsubscribed to subscribed, so the new player id is stored
		// and reported once per subscription rather than on every state change.
		if (!stateChanges.getFrom().getSubscribed() &&
				stateChanges.getTo().getSubscribed()) {

			String playerId = stateChanges.getTo().getUserId();

			SwingSingleton.getInstance().setDeviceToken(playerId);
			onUserRefresh();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// OneSignal Initialization
		OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
				.setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
				.init();
		OneSignal.addSubscriptionObserver(this);
		// Runs after init, so it replaces the in-focus display option chosen in the builder above.
		OneSignal.setInFocusDisplaying(0);


		/******** one signal 설정에 따라 start ******************/
		SharedPreferences setPr = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Defaults to true, so push stays subscribed until a false "push" preference has been
		// saved.
		boolean checkSet = setPr.getBoolean("push", true);
		OneSignal.setSubscription(checkSet);
		 /******** one signal 설정에 따라 end******************/

		OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
		String userId = status.getSubscriptionStatus().getUserId();

		// A user id already known at startup is reported right away unless the app runs as a plain
		// web view. idsAvailable below reports the id again in either mode once OneSignal supplies
		// it.
		if(!SwingVariable.IS_WEBVIEW_ONLY && userId != null){
			SwingSingleton.getInstance().setDeviceToken(userId);
			onUserRefresh();
		}
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable(String playerId, String registrationId) {
				SwingSingleton.getInstance().setDeviceToken(playerId);
				onUserRefresh();
			}
		});

		initApplication();
	}

	public void onUserRefresh() {
		// Sends whatever token SwingSingleton holds at the moment, so the device token must be set
		// before this is called.
		NotificationClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), CommonActivity.this, new CommonClientResponseHandler());
	}

	/**
	 *  [시스템] 화면 시작시
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 *  [시스템] 화면 시작시
	 */
	@Override
	protected void onResume() {
		Log.i("State", "onResume");
		isResume = true;
		super.onResume();
		// Runs on every return to the foreground as well as in onCreate, so missing singleton
		// state is checked again each time.
		initApplication();
	}


	/**
	 *  [시스템] 화면이 백그라운드로 이동시
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared after super.onPause so that pending delayed notification runnables skip
		// navigation while the activity is in the background.
		isResume = false;
		Log.i("State", "onPause");

		// Any failure while dismissing the shared dialog is swallowed so that pausing never
		// throws.
		try {
			SwingAndroidUtils.dismissSwingDialog();
		} catch(Exception e) {
		}
	}

	/**
	 *  [시스템] 화면 종료시
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("onFailure", "onNewIntent");
		super.onNewIntent(intent);
	}

	/**
	 * Handles taps on a notification. When extra data is present and the app is not web-view-only,
	 * the raw payload goes through movePushNotification. Otherwise title, body and any link are
	 * packed into NEW_MESSAGE_OBJECT for onCheckNewPushForWebView. If the app was not in focus,
	 * handling waits 100 ms and proceeds only if the activity has resumed by then.
	 */
	class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			OSNotificationAction.ActionType actionType = result.action.type;
			JSONObject data = result.notification.payload.additionalData;

			String messageTitle = result.notification.payload.title;

			Log.i("OneSignalExample", "ExampleNotificationOpenedHandler : " + messageTitle);

			if (data != null && !SwingVariable.IS_WEBVIEW_ONLY) {
				NEW_MESSAGE_OBJECT = data;
				// optString with a null fallback yields null when the key is absent; the value is
				// only logged.
				String customKey = data.optString("customkey", null);
				if (customKey != null)
					Log.i("OneSignalExample", "customkey set with value: " + customKey);

				if (result.notification.isAppInFocus) {
					Log.i("OneSignalExample", "isAppInFocus true ");
					movePushNotification(data);
				} else {
					Log.i("OneSignalExample", "isAppInFocus false ");
					new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isResume){
                                Log.i("OneSignalExample", "isAppInFocus false , check new message ");
                                movePushNotification(data);
                            }
                        }
                    },100);
				}
			} else {
				String title = result.notification.payload.title;
				String messageContent = result.notification.payload.body;


				try {
						// When a link is present, the payload object itself is reused and gains
						// title and body. Otherwise a fresh object holds only title and body, so
						// isNull("link") later reports true and no link is loaded.
						if(data != null && data.has("link")) {
							NEW_MESSAGE_OBJECT = data;
							data.put("title", title);
							data.put("body", messageContent);
							data.put("link", data.get("link"));
						}else{
							NEW_MESSAGE_OBJECT = new JSONObject();
							NEW_MESSAGE_OBJECT.put("title", title);
							NEW_MESSAGE_OBJECT.put("body", messageContent);
						}

				} catch (Exception e) {
				}
				if(result.notification.isAppInFocus){
					Log.i("OneSignalExample", "isAppInFocus true ");
					onCheckNewPushForWebView();
				}else{
					Log.i("OneSignalExample", "isAppInFocus false ");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isResume) {
								Log.i("OneSignalExample", "isAppInFocus false , check new message ");
								onCheckNewPushForWebView();
							}
						}
					},100);
				}
			}

			// Action-button presses are only logged; routing above is the same either way.
			if (actionType == OSNotificationAction.ActionType.ActionTaken)
				Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
		}
	}
	/**
	 * Handles notifications that arrive while the app is running. Only when the app is in focus
	 * does it post a dialog built from title and body. The link comes from "link" in web-view-only
	 * mode, or otherwise from "linkUrl" inside the JSON string stored under meta.messageMeta. JSON
	 * errors are caught and printed.
	 */
	class ExampleNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
		@Override
		public void notificationReceived(OSNotification notification) {


			JSONObject data = notification.payload.additionalData;
			if(data != null) {
				String customKey;

				try {
					customKey = data.optString("customkey", null);
					String messageTitle = notification.payload.title, messageBody = notification.payload.body, messageUrl = null;
					if (notification.isAppInFocus) {
						JSONObject objectMeta;
						if(SwingVariable.IS_WEBVIEW_ONLY){
							objectMeta = data;
							if(objectMeta.has("link")) {
								messageUrl = objectMeta.get("link").toString();
							}
						}else {
							// get throws JSONException when "meta" is absent; that lands in the
							// catch below, and no dialog is shown.
							objectMeta = (JSONObject) data.get("meta");
							String messageMeta = null;
							String receiveId = null;
							if (objectMeta.has("messageMeta"))
								messageMeta = objectMeta.get("messageMeta").toString();

							if (objectMeta.has("receiveId"))
								receiveId = objectMeta.get("receiveId").toString();

							if (messageMeta != null) {
								JSONObject object = new JSONObject(messageMeta);
								if (object.has("linkUrl")) {
									messageUrl = object.get("linkUrl").toString();
								}
							}
						}

						final String finalUrl = messageUrl;
						final String title = messageTitle;
						final String body = messageBody;
						// The dialog is created and shown on the main looper, because the
						// receiving callback may not run on the UI thread.
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								if(finalUrl != null) {
									// With a link, the dialog offers a close button and a second
									// button that loads the link through SwingMainActivity.loadUrl
									// on this activity.
									AlertDialog dialogBuilder = new AlertDialog.Builder(CommonActivity.this, R.style.MyAlertDialogStyle)
											.setTitle(title)
											.setMessage(body)
											.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})
											.setPositiveButton(R.string.move_to_link, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													((SwingMainActivity) CommonActivity.this).loadUrl(finalUrl);
												}
											})
											.create();

									// Copies the dialog window's attributes and widens them to
									// fill the screen in both directions before showing it.
									WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
									lp.copyFrom(dialogBuilder.getWindow().getAttributes());
									lp.width = WindowManager.LayoutParams.MATCH_PARENT;
									lp.height = WindowManager.LayoutParams.MATCH_PARENT;
									dialogBuilder.getWindow().setAttributes(lp);
									dialogBuilder.show();
								}else{
									AlertDialog dialogBuilder = new AlertDialog.Builder(CommonActivity.this, R.style.MyAlertDialogStyle)
											.setTitle(title)
											.setMessage(body)
											.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})
											.create();

									WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
									lp.copyFrom(dialogBuilder.getWindow().getAttributes());
									lp.width = WindowManager.LayoutParams.MATCH_PARENT;
									lp.height = WindowManager.LayoutParams.MATCH_PARENT;
									dialogBuilder.getWindow().setAttributes(lp);
									dialogBuilder.show();
								}
							}
						});
					}

					if (customKey != null) {
						Log.i("OneSignalExample", "customkey set with value: " + customKey);
					}

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores the cached app state from the preferences when it is missing.
	 */
	private void initApplication() {

		Log.d("onFailure", "initApplication");
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// An empty preferences file means nothing was saved yet, so the splash screen is started.
		// The checks below still run and fill the singleton with null values read from the empty
		// preferences.
		if(prefs.getAll() == null || prefs.getAll().size() == 0) {
			restartApplication();
			Log.d("onFailure", "restartApplication");
		}

		// Each piece of singleton state is rebuilt on its own and only when it is null, so values
		// already in memory are never overwritten by stored ones.
		if(SwingSingleton.getInstance().getWebServerUrl() == null) {
			initWebServerUrl();
		}

		if(SwingSingleton.getInstance().getUserInfoModel() == null) {
			initUserData();
		}

		if(SwingSingleton.getInstance().getAppData() == null) {
			initShopData();
			Log.d("onFailure", "initShopData");
		}

		if(SwingSingleton.getInstance().getBuildData() == null) {
			initBuildData();
			Log.d("onFailure", "initBuildData");
		}
	}

	private void restartApplication() {
		Intent i = new Intent(CommonActivity.this, SplashActivity.class);
		// CLEAR_TOP closes activities above an existing splash screen in the task instead of
		// stacking a second copy on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * [사용자 데이타 세팅]
	 */
	private void initUserData() {
		// Cookies are initialised before the user id and database id are read back; both are null
		// when never saved.
		new SwingLoginPluginModule().initCookie(this);

		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		UserInfoModel userInfoModel = new UserInfoModel();
		userInfoModel.setUserId(prefs.getString("user_id", null));
		userInfoModel.setUserDbId(prefs.getString("user_db_id", null));
		SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
	}
	/**
	 * [서버 주소 세팅]
	 */
	private void initWebServerUrl() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String webServerUrl = prefs.getString("server_url", null);
		SwingSingleton.getInstance().setWebServerUrl(webServerUrl);
	}
	/**
	 * [쇼핑몰 데이타 세팅]
	 */
	private void initShopData() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		AppData appData = new AppData();
		appData.setName(prefs.getString("app_name", null));
		// In web-view-only mode the URL comes from the fixed SwingVariable.WEBVIEW_LOAD_SRC, and
		// any stored "app_url" is ignored.
		if(SwingVariable.IS_WEBVIEW_ONLY){
			appData.setUrl(SwingVariable.WEBVIEW_LOAD_SRC);
		}else{
			appData.setUrl(prefs.getString("app_url", null));
		}
		SwingSingleton.getInstance().setAppData(appData);
	}

	private void initBuildData() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		BuildData buildData = new BuildData();
		buildData.setAdminImageUrl(prefs.getString("admin_image_url", null));
		SwingSingleton.getInstance().setBuildData(buildData);
	}

	/**
	 * Returns false only when no push is pending, and true even if parsing fails. getString throws
	 * when title or body is missing, which skips navigation but leaves NEW_MESSAGE_OBJECT set. The
	 * handler clears the pending object, then either loads the link or opens MessageActivity with
	 * title and body on two lines.
	 */
	public boolean onCheckNewPushForWebView() {
		if (NEW_MESSAGE_OBJECT == null)
			return false;
		try {
			final String finalTitle = NEW_MESSAGE_OBJECT.getString("title");
			final String finalBody = NEW_MESSAGE_OBJECT.getString("body");
			final String finalLinkUrl = NEW_MESSAGE_OBJECT.isNull("link") ? null : NEW_MESSAGE_OBJECT.getString("link");

			final Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Log.i("OneSignalExample", "handler open : " + finalTitle + " ,link : " + finalLinkUrl);
					NEW_MESSAGE_OBJECT = null;

					if(finalLinkUrl != null){
						((SwingMainActivity) CommonActivity.this).loadUrl(finalLinkUrl);
					}else {
						Intent intent = new Intent(CommonActivity.this, MessageActivity.class);
						intent.putExtra("message", finalTitle + "\n" + finalBody);
						startActivity(intent);
					}
				}
			};

			// The thread only posts an empty message; all of the handler's work still runs on the
			// main looper.
			new Thread() {
				public void run() {
					Message message = handler.obtainMessage();
					handler.sendMessage(message);
				}
			}.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * [최신 메시지 체크]
	 */
	public boolean onCheckNewPush() {
		// Web-view-only payloads use the flat title, body and link shape, so they take the other
		// path.
		if(SwingVariable.IS_WEBVIEW_ONLY){
			return onCheckNewPushForWebView();
		}
		if (NEW_MESSAGE_OBJECT == null)
			return false;
		try {
			// Missing subject or content become empty strings, and the type stays "MSG" unless
			// messageMeta holds a linkUrl.
			String messageTitle = "", messageBody = "", messageMeta = null, messageUrl = null, notifyType = "MSG", receiveId = null;

			JSONObject objectMeta = (JSONObject)NEW_MESSAGE_OBJECT.get("meta");
			if(objectMeta.has("messageSubject"))
				messageTitle = objectMeta.get("messageSubject").toString();

			if(objectMeta.has("messageContent"))
				messageBody = objectMeta.get("messageContent").toString();

			if(objectMeta.has("messageMeta"))
				messageMeta = objectMeta.get("messageMeta").toString();

			if(objectMeta.has("receiveId"))
				receiveId = objectMeta.get("receiveId").toString();

			// messageMeta is itself a JSON string. When its parsed object has a linkUrl key,
			// notifyType switches to "LINK" and messageUrl takes that value.
			if(messageMeta != null) {
				JSONObject object = new JSONObject(messageMeta);
				if(object.has("linkUrl")) {
					notifyType = "LINK";
					messageUrl = object.get("linkUrl").toString();
				}
			}

			final String finalMessage = messageTitle + "\n" + messageBody;
			final String finalUrl = messageUrl;
			final String finalNotifyType = notifyType;
			final String finalReceiveId = receiveId;

			final Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Cleared on the main looper just before delivery, so later calls return false
					// once this message has been handled.
					NEW_MESSAGE_OBJECT = null;
					onNewPush(finalNotifyType, finalMessage, finalUrl, finalReceiveId);
				}
			};

			new Thread(){
				public void run() {
					Message message = handler.obtainMessage();
					handler.sendMessage(message);
				}
			}.start();
		}catch(JSONException e) {
			e.printStackTrace();
		}
		return true;
	}



	/**
	 * 메시지 수신시 message 액티비티 시작
	 * @param notifyType [MSG ; 쇼핑몰 메시지 , LINK ; 임의 링크 주소]
	 * @param messageStr
	 * @param messageUrl
	 */
	public void onNewPush(String notifyType, String messageStr, String messageUrl, String receiveId) {
		Log.d("onFailure", "onNewPush");
		// The status update is sent on every call, before the messageStr check and whether or not
		// receiveId was found.
		NotificationClient.updateNotificationStatOperation(receiveId, CommonActivity.this, new CommonClientResponseHandler());

		Intent intent;
		if(messageStr != null) {
			// MSG opens MessageActivity with the text. LINK loads the URL in place when this is a
			// MainActivity or MainCkActivity; otherwise it starts whichever of the two
			// SwingVariable.IS_CKWEBVIEW selects, passing the URL as the "url" extra. Any other
			// type does nothing.
			if(notifyType.equals("MSG")) {
				intent = new Intent(CommonActivity.this, MessageActivity.class);
				intent.putExtra("message", messageStr);
				startActivity(intent);
				Log.d("onFailure", "start Message Activity : ");
			}else if(notifyType.equals("LINK")) {
				if(this instanceof MainActivity)
					((MainActivity)this).loadUrl(messageUrl);
				else if(this instanceof MainCkActivity)
					((MainCkActivity)this).loadUrl(messageUrl);
				else {
					if(SwingVariable.IS_CKWEBVIEW)
						intent = new Intent(CommonActivity.this, MainCkActivity.class);
					else
						intent = new Intent(CommonActivity.this, MainActivity.class);

					intent.putExtra("url", messageUrl);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Parses the payload the same way onCheckNewPush does, but takes it as an argument and never
	 * clears NEW_MESSAGE_OBJECT. A missing "meta" throws JSONException, which is printed, and
	 * nothing is delivered.
	 */
	public void movePushNotification(JSONObject data) {
        if(data != null) {
            JSONObject objectMeta;
			try {
                String messageTitle = "", messageBody = "", messageMeta = null, messageUrl = null, notifyType = "MSG", receiveId = null;
                objectMeta = (JSONObject)data.get("meta");

				if(objectMeta.has("messageSubject"))
					messageTitle = objectMeta.get("messageSubject").toString();

				if(objectMeta.has("messageContent"))
					messageBody = objectMeta.get("messageContent").toString();

				if(objectMeta.has("messageMeta"))
					messageMeta = objectMeta.get("messageMeta").toString();

				if(objectMeta.has("receiveId"))
					receiveId = objectMeta.get("receiveId").toString();

				if(messageMeta != null) {
					JSONObject object = new JSONObject(messageMeta);
					if(object.has("linkUrl")) {
						notifyType = "LINK";
						messageUrl = object.get("linkUrl").toString();
					}
				}

				final String finalMessage = messageTitle + "\n" + messageBody;
				final String finalUrl = messageUrl;
				final String finalNotifyType = notifyType;
				final String finalReceiveId = receiveId;

                final Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        onNewPush(finalNotifyType, finalMessage, finalUrl, finalReceiveId);
                    }
                };

                new Thread(){
                    public void run() {
                        Message message = handler.obtainMessage();
                        handler.sendMessage(message);
                    }
                }.start();
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Black full-screen container. Its onTouchEvent returns true, so every touch that reaches it
	 * is consumed instead of passing to views behind it.
	 */
	static public class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context context) {
			super(context);
			setBackgroundColor(context.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}
}
