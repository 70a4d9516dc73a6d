/*
 * Turns an incoming push intent into a status-bar notification. runIntentInService stores the
 * caller's context in a static field, takes a shared partial wake lock and starts this service.
 * onHandleIntent then reads the message extras and the meta JSON and reports receipt to the server
 * through NotificationClient. If the "push" preference is not false, it posts a notification: a
 * big-picture one once the picture extra's image has loaded, otherwise a plain one. Both builders
 * post only for category 0, pick which activity the notification opens, and reuse notification id
 * 0. The wake lock is released in onHandleIntent's finally block.
 */
package com.belvirio.swing_module.system.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    /**
     * Both notification builders post only when the category extra parses to this value; any other
     * number only logs.
     */
    private static final int COMMENT_OF_IMAGE = 0;

    private String TAG = "CGM_SERVICE";

    /**
     * State for the push being handled, written at the start of onHandleIntent. IntentService
     * handles one intent at a time on its worker thread, so these hold the current push until the
     * next intent overwrites them.
     */
    private String category;
    private String notifyType;
    private String message;
    private String receiveId;
    private String pictureUrl;
    private String target;
    private String linkUrl;
    private String displayType;

    /**
     * The class object is the monitor that guards creating and releasing the shared wake lock.
     */
    private static final Object LOCK = GCMIntentService.class;
    /**
     * One wake lock for the whole process, created lazily by runIntentInService. Wake locks are
     * reference-counted by default, so each acquire there is matched by one release in
     * onHandleIntent.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * The context given to the most recent runIntentInService call. onHandleIntent uses it for the
     * server call, the preferences and the notifications, so runIntentInService must have run in
     * this process before an intent is handled.
     */
    private static Context curContext;

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Runs on the IntentService worker thread. The steps are: parse the extras and meta, report
     * receipt, check the push preference, then either start an asynchronous image load or post a
     * plain notification at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Any exception from parsing or posting ends this push silently in the empty catch below;
        // the finally block still releases the wake lock.
        try {
            Log.d("onFailure", "onMessage");
            //For receiving messages.
            this.message = intent.getStringExtra("message");
            String meta = intent.getStringExtra("meta");
            // The meta extra must be JSON text. If parsing fails, neither the receipt report nor a
            // notification happens.
            JSONObject objectMeta = new JSONObject(meta);

            this.category = intent.getStringExtra("data");
            this.target = intent.getStringExtra("target");
            // These are the defaults. notifyType becomes "LINK" when messageMeta has linkUrl, and
            // displayType becomes "IMG" when a picture extra is present, so displayType only ever
            // holds "MSG" or "IMG".
            this.notifyType = "MSG";
            this.displayType = "MSG";

            if (intent.getStringExtra("picture") != null) {
                this.pictureUrl = intent.getStringExtra("picture");
                this.displayType = "IMG";
            }

            // getString throws JSONException when receiveId is missing, which stops handling
            // before the server is told of receipt.
            this.receiveId = objectMeta.getString("receiveId");

            // Receipt is reported before the push preference is checked, so it is sent even when
            // notifications are turned off. The base handler ignores the result.
            NotificationClient.updateNotifyReceiveSuccessOperation(this.receiveId, this.curContext, new CommonClientResponseHandler());

            // messageMeta is itself a JSON string inside meta and is parsed a second time. If it
            // is missing, the receipt report has already gone out but no notification follows.
            JSONObject messageMeta = new JSONObject(objectMeta.getString("messageMeta"));

            if (messageMeta.has("linkUrl")) {
                // Only the presence of the key is taken from messageMeta; the URL value comes from
                // the intent's linkUrl extra.
                this.linkUrl = intent.getStringExtra("linkUrl");
                this.notifyType = "LINK";
            }

            this.message = intent.getStringExtra("message");

            android.util.Log.e("getmessage", "getmessage:" + this.category);

            // The preferences file is named after the package. "push" defaults to true, so
            // notifications show until that flag is explicitly stored as false.
            SharedPreferences prefs = getSharedPreferences(curContext.getPackageName() , Activity.MODE_PRIVATE);
            Boolean push = prefs.getBoolean("push", true);

            if (push) {

                if(this.displayType.equals("IMG")) {

                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
                    ImageLoader.getInstance().init(config);

                    // This push's values, kept for the callback: the next intent overwrites the fields.
                    final String category = this.category, notifyType = this.notifyType, message = this.message, linkUrl = this.linkUrl, receiveId = this.receiveId;

                    // loadImage returns at once and delivers the bitmap later. Only
                    // onLoadingComplete is overridden, so a failed or cancelled load posts
                    // nothing.
                    ImageLoader.getInstance().loadImage(this.pictureUrl, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The argument order differs from generateNotification: category comes
                            // before notifyType here. The callback runs outside onHandleIntent's
                            // try, so a non-numeric category ends it here, with no notification.
                            try {
                                generateBigPictureNotification(curContext, category, notifyType, message, loadedImage, linkUrl, receiveId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if(this.displayType.equals("MSG")) {
                    // Runs synchronously, so a NumberFormatException from a non-numeric category
                    // lands in the outer catch.
                    generateNotification(curContext, notifyType, category, message, linkUrl, receiveId);
                }

            }

        } catch(Exception e){
        } finally {
            // runIntentInService acquired the wake lock for this intent; it is handled now.
            synchronized (LOCK) {
                // release() on a lock that is not held throws, so this check covers intents that
                // did not pass through runIntentInService.
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    sWakeLock.release();
                }
            }
        }
    }

    /**
     * Acquires a wake lock and starts this service with the given intent.
     */
    public static void runIntentInService(Context contextLine,Intent intent) {

          // Written outside the lock; with concurrent callers, the last one wins.
          curContext = contextLine;

        synchronized (LOCK) {
            // Created only once, under LOCK, so every caller acquires the same lock object.
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager)contextLine.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
            }
        }

        // The partial wake lock is taken before startService so the CPU stays on until the service
        // runs; onHandleIntent releases it.
        sWakeLock.acquire();
        // Naming the component explicitly makes the intent, with whatever action and extras it
        // carries, go to this service.
        intent.setClassName(contextLine, GCMIntentService.class.getName());
        // startService queues the intent; IntentService hands queued intents to onHandleIntent one
        // after another.
        contextLine.startService(intent);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context contextLine, String notifyType, String category, String message, String linkUrl, String receiveId) {

        // The category must be a decimal integer. For example, "0" posts a notification, "3" only
        // logs, and null or "abc" throws NumberFormatException to the caller.
        int bizCategory = Integer.parseInt(category);
        Log.d("Push_Test", "generateNotification branch");

        if (bizCategory == COMMENT_OF_IMAGE) {

            Log.d("Push_Test", "generateNotification branch if start");

            Intent intent;


            // With a web server URL set, the mode's main activity opens (MainCkActivity when
            // IS_CKWEBVIEW is true, otherwise MainActivity); without one, SplashActivity opens.
            // Unlike the big-picture path, running tasks are not checked.
            if(SwingSingleton.getInstance().getWebServerUrl() != null) {
                if (SwingVariable.IS_CKWEBVIEW) {
                    intent = new Intent(contextLine, MainCkActivity.class);//custom
                    intent.setAction(Intent.ACTION_MAIN);
                } else {
                    intent = new Intent(contextLine, MainActivity.class);//swing
                    intent.setAction(Intent.ACTION_MAIN);
                }
            } else {
                intent = new Intent(contextLine, SplashActivity.class);
            }

            // The opened activity reads these extras. The receipt id goes under "receive_id" here,
            // but under "notify_id" in the big-picture path.
            intent.putExtra("notify_type", notifyType);
            intent.putExtra("message", message);
            intent.putExtra("link_url", linkUrl);
            intent.putExtra("receive_id", receiveId);

            // icon and when are used only by the pre-M branch.
            int icon = R.drawable.swing_icon_48_48;
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) contextLine.getSystemService(Context.NOTIFICATION_SERVICE);

            // There are three builds by API level: 26 and up use a builder with a channel id, 23
            // to 25 use the builder without one, and older versions use the Notification
            // constructor plus reflection.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent
                // matches this one (same activity and action) rewrites the extras of the existing
                // pending intent instead of creating a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(contextLine, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // API26 之上。自定义渠道ID 生成当前渠道设备通知对象 Notification重载方法新增此参数。
                String channelId = "com.swing2app.push.def.ANDROID";
                String AppName = contextLine.getString(R.string.app_name);
                // DEFAULT_ALL already sets every default bit, so OR-ing in sound, vibrate and
                // lights gives the same value as DEFAULT_ALL alone.
                Notification mNotification = new Notification.Builder(contextLine, channelId)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.swing_icon_48_48)
                        .setContentTitle(AppName)
                        .setContentText(message)
                        .setDefaults(
                                Notification.DEFAULT_SOUND | Notification.DEFAULT_ALL | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setTicker(AppName)
                        .build();
                mNotification.defaults |= Notification.DEFAULT_ALL;
                // FLAG_AUTO_CANCEL removes the notification when the user taps it.
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The id is 0 in every branch of both builders, so a new push replaces the one
                // already shown rather than stacking beside it.
                notificationManager.notify(0, mNotification);

            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                PendingIntent contentIntent = PendingIntent.getActivity(contextLine, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String AppName = contextLine.getString(R.string.app_name);

                Notification mNotification = new Notification.Builder(contextLine)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.swing_icon_48_48)
                        .setContentTitle(AppName)
                        .setContentText(message)
                        .setDefaults(
                                Notification.DEFAULT_SOUND | Notification.DEFAULT_ALL | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setTicker(AppName)
                        .build();
                mNotification.defaults |= Notification.DEFAULT_ALL;
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(0, mNotification);
            } else {
                Notification notification = new Notification(icon, message, when);
                notification.defaults = Notification.DEFAULT_ALL;
                String title = contextLine.getString(R.string.app_name);
                // Only this branch adds CLEAR_TOP | SINGLE_TOP here. They are set before
                // getActivity so the pending intent carries them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pending = PendingIntent.getActivity(contextLine, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    // setLatestEventInfo is found and invoked by reflection, so the code holds no
                    // direct reference to it. If the lookup or call fails, the error is printed
                    // and the notification is still posted without that content.
                    Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
                    deprecatedMethod.invoke(notification, contextLine, title, message, pending);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(0, notification);
            }

            Log.d("Push_Test", "generateNotification branch if finish");
        } else {
            Log.d("Push_Test", "generateNotification branch else");
        }
    }

    /**
     * Returns true when any task reported by getRunningTasks has the given class as its base
     * activity, comparing the full class names case-insensitively. From API 21 onward that list
     * covers only the caller's own tasks, which holds this app's activities.
     */
    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    private void generateBigPictureNotification(Context contextLine, String category, String notifyType, String message, Bitmap bitmap, String linkUrl, String notifyId) {

        // Uses the same parsing rule as generateNotification. Because it runs inside the image
        // callback, a bad value is caught there rather than by onHandleIntent.
        int bizCategory = Integer.parseInt(category);

        Log.d("Push_Test", "generateBigPictureNotification branch");

        if (bizCategory == COMMENT_OF_IMAGE) {

            Log.d("Push_Test", "generateNotification branch if start");

            Intent intent;

            // The main activity is chosen only when a task based on the main activity of this mode
            // (MainCkActivity or MainActivity) is running. Otherwise SplashActivity opens.
            if (SwingSingleton.getInstance().getWebServerUrl() != null && isActivityRunning(SwingVariable.IS_CKWEBVIEW ? MainCkActivity.class : MainActivity.class)) {//custom
                if (SwingVariable.IS_CKWEBVIEW) {
                    intent = new Intent(contextLine, MainCkActivity.class);//custom
                    intent.setAction(Intent.ACTION_MAIN);
                } else {
                    intent = new Intent(contextLine, MainActivity.class);//swing
                    intent.setAction(Intent.ACTION_MAIN);
                }
            } else {
                intent = new Intent(contextLine, SplashActivity.class);
            }

            // Unlike generateNotification, these flags are set on every API level.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notify_type", notifyType);
            intent.putExtra("message", message);
            intent.putExtra("link_url", linkUrl);
            intent.putExtra("notify_id", notifyId);

            // Same request code and flag as generateNotification, so the plain and picture paths
            // share a pending intent whenever they target the same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(contextLine, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            int icon = R.drawable.swing_icon_48_48;
            String CHANNEL_ID = "com.swing2app.push.def.ANDROID";


            // API 26 and up use the framework builder with a channel. Below that, both branches
            // use NotificationCompat with PRIORITY_MAX and are otherwise identical.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                NotificationManager mNotificationManager = (NotificationManager) contextLine.getSystemService(Context.NOTIFICATION_SERVICE);
                // API26 이상. CHANNEL_ID 로 Notification.Builder 를 생성합니다.
                Notification.Builder bigBuilder = new Notification.Builder(contextLine, CHANNEL_ID)
                        .setSmallIcon(icon)
                        .setTicker(message)
                        .setContentTitle(message)
                        .setContentText(message)
                        .setAutoCancel(true);

                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(message);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(bitmap);
                // The bitmap is also used as the large icon only on this branch.
                bigBuilder.setLargeIcon(bitmap);
                bigBuilder.setContentIntent(pendingIntent);
                bigBuilder.setStyle(bigPictureStyle);
                // Only vibration comes from the defaults; sound is set explicitly to the device's
                // default notification ringtone.
                bigBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                bigBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mNotificationManager.notify(0, bigBuilder.build());

            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                NotificationCompat.Builder bigBuilder = new NotificationCompat.Builder(contextLine)
                        .setSmallIcon(icon)
                        .setTicker(message)
                        .setContentTitle(message)
                        .setContentText(message)
                        .setAutoCancel(true);

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(message);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(bitmap);
                bigBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                bigBuilder.setStyle(bigPictureStyle);
                bigBuilder.setContentIntent(pendingIntent);
                bigBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                bigBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                NotificationManager notificationManager = (NotificationManager)contextLine.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, bigBuilder.build());

            } else {

                NotificationCompat.Builder bigBuilder = new NotificationCompat.Builder(contextLine)
                        .setSmallIcon(icon)
                        .setTicker(message)
                        .setContentTitle(message)
                        .setContentText(message)
                        .setAutoCancel(true);

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(message);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(bitmap);
                bigBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                bigBuilder.setStyle(bigPictureStyle);
                bigBuilder.setContentIntent(pendingIntent);
                bigBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                bigBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                NotificationManager notificationManager = (NotificationManager)contextLine.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, bigBuilder.build());
            }

            Log.d("Push_Test", "generateBigPictureNotification branch if finish");
        } else {
            Log.d("Push_Test", "generateBigPictureNotification branch else");
        }
    }
}
