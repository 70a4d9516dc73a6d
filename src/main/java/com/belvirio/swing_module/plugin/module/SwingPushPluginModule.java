/*
 * Shows pushes requested by web pages as local notifications. Text pushes are posted at once.
 * Image pushes first load the image with Universal Image Loader and post a big-picture
 * notification only when loading succeeds. Both build through builder, which targets the main
 * activity class chosen by SwingVariable.IS_CKWEBVIEW, and both post with id 0, so each new push
 * replaces the one before.
 */
package com.belvirio.swing_module.plugin.module;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.plugin.protocol.SwingPushPluginInterface;
import com.belvirio.swing_module.system.network.NotificationUtils;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 웹 페이지가 보낸 푸시를 이 기기의 시스템 알림으로 띄운다 (GCMIntentService 와 같은 채널, 아이콘, 알림 번호).
 */
public class SwingPushPluginModule implements SwingPushPluginInterface {

    @Override
    public void sendImagePush(final Context context, final String title, final String msg, String imageUrl, final String url) {
        // init runs on every push; Universal Image Loader ignores init once it is already set up.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        // 그림을 받지 못하면 GCMIntentService 처럼 알림을 띄우지 않는다.
        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(title)
                        .setSummaryText(msg)
                        .bigPicture(loadedImage);
                // The loaded image is used both as the large icon and as the expanded picture.
                post(context, builder(context, title, msg, url).setLargeIcon(loadedImage).setStyle(bigPictureStyle));
            }
        });
    }

    @Override
    public void sendTextPush(Context context, String title, String msg) {
        // Text pushes carry no link, so a tap only opens the main screen.
        post(context, builder(context, title, msg, null));
    }

    /** 누르면 메인 화면을 연다; url 이 있으면 그 주소를 연다 (MainActivity 가 읽는 link_url). */
    private NotificationCompat.Builder builder(Context context, String title, String msg, String url) {
        // Picks the Crosswalk main activity or the WebView one, whichever this build uses.
        Intent intent = new Intent(context, SwingVariable.IS_CKWEBVIEW ? MainCkActivity.class : MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // A null url still puts the key, with a null value.
        intent.putExtra("link_url", url);
        // Request code 0 with FLAG_UPDATE_CURRENT means all pushes share one PendingIntent, so
        // tapping any of them opens with the latest push's link_url. FLAG_IMMUTABLE is required
        // for apps targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification when it is tapped.
        return new NotificationCompat.Builder(context, NotificationUtils.ANDROID_DEF_CHANNEL_ID)
                .setSmallIcon(R.drawable.swing_icon_48_48)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    /**
     * The fixed id 0 makes every push replace the previous notification instead of stacking.
     */
    private static void post(Context context, NotificationCompat.Builder builder) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }
}
